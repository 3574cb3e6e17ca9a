/*
 * Shows a station playlist in a list and controls its playback through a bound AudioService, using
 * play, pause and stop buttons, a title line and an elapsed-time label. The playlist is either
 * requested from the Radio145008_PlaylistManager service by intent and delivered back through
 * local broadcasts, or built directly from resource arrays when it cannot be expanded. onStart
 * binds the audio service and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so that wiring exists only between those two callbacks. Service
 * broadcasts update the controls only while the service holds this activity's playlist. Context
 * menu entries share a track, show a track info dialog filled by background tasks, manage cache
 * entries, or set a track as a system sound after the write-settings and storage permission steps.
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

public class Radio145008 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy managed dialogs. showDialog and removeDialog take these ids, and
     * onCreateDialog and onPrepareDialog switch on them to build and fill the dialog.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int AUDIO_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Group ids for context menu items. Each item is added with its playlist index as the item id,
     * so onContextItemSelected gets the track from getItemId and the action from getGroupId.
     * onCreateContextMenu here adds only the track info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int MENU_GROUPID_RINGTONE = 1;
    private static final int MENU_GROUPID_NOTIFICATION = 2;
    private static final int MENU_GROUPID_ALARM = 3;
    private static final int MENU_GROUPID_SHARE = 4;
    private static final int MENU_GROUPID_TRACK_INFO = 6;
    private static final int MENU_GROUPID_PLAY_ONLINE = 11;
    private static final int MENU_GROUPID_CACHE_FOR_OFFLINE_USE = 12;
    private static final int MENU_GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUPID_PLAY = 14;
    private static final int MENU_GROUPID_RESUME = 15;
    private static final int MENU_GROUPID_PAUSE = 16;
    private static final int MENU_GROUPID_STOP = 17;
    private static final int MENU_GROUPID_REMOVE = 18;
    private static final int MENU_GROUPID_REMOVE_CACHE = 19;

    /**
     * Codes for the three set-as-sound actions. They serve both as ActivityCompat permission
     * request codes and as the pending choice kept in permissionRequestCode, and they map to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM respectively.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it to resume the
     * stored set-as-sound request after the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_RESULT = 50;

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Set when showRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
     * then shows the spinner once the item is found. The flag is kept in the saved instance state
     * so a recreated activity still shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager. Only then do onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever happens first
     * with a bound service, bindPlaylistToList or onServiceConnected, plays track 0 when the
     * service is free and then clears it.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * A value of -1 means nothing is pending. These two fields carry the chosen set-as-sound
     * action and playlist index across the rationale dialog, the system permission request and the
     * write-settings screen, and each of those paths resets them to -1 when it ends or is
     * declined.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Playlist playlist;
    /**
     * The track whose information is being fetched. It is saved as a parcelable, so a recreated
     * activity still has the track when the progress dialog is prepared again. onPrepareDialog
     * reads it and clears it when it fails.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. It is cancelled in onDestroy and when the user cancels the progress
     * dialog, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private MetadataLoader metadataLoader;
    private String statusText;
    /**
     * Created on the first showToast call and reused after that, so a new message replaces the
     * text of the toast already on screen.
     */
    private Toast toast = null;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item was
     * removed. The spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled. It is saved across
     * recreation and selects a max age of 0 for the playlist load in onCreate.
     */
    boolean showingTrackInfo;
    int stationId = -1; // Used for "Listening to..."
    /**
     * Compared with a live stream URI by isNewHtml. When the two are equal, the info dialog skips
     * the metadata fetch and shows the track without stream data. Restored from the "LastBad7Html"
     * key, which must match onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved only while the dialog is
     * showing, reset to 0 for each new dialog, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog's rows. A null or empty value hides that row's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background colour of the control bar, taken from the sidebar swatch in onToolbarSwatchReady.
     */
    private int accentColor;
    /**
     * applyToolbarColor replaces both values from the theme or the palette swatch. When no toolbar
     * theme attribute resolves, the start value stays in place.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * audioServiceBound is true from onServiceConnected until onStop or a disconnect.
     * bindRequested is set as soon as bindService is called, so onStop unbinds even when the
     * connection never arrived.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;

    /**
     * Gates for the context menu entries. With these start values, only share is added next to
     * track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon. Otherwise
     * the share item is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase flag for the blink runnable. It flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity. It lets task
     * callbacks post dialog work to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of this runnable flips the elapsed-time label between visible and invisible. The
     * timer is started when playback pauses and stopped on other states, and each stop is followed
     * by forcing the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label can still be null before setTimeText has looked it up.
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper, not by this instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145008_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override without a super call, so nothing of the base class's handling runs when the
     * user leaves.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145008_activity_title);

        // The stub inflates radio_controls in place. setInflatedId(-1) (View.NO_ID) lets the
        // inflated root keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already held, and gets this activity as its click
        // listener. The null checks tolerate a controls layout without that button.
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
        // Fixed size lets RecyclerView skip relayout of its own bounds when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read from AppConfig unless already set. The share actions use it to name the app when no
        // track text is available.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. A non-null
        // "GettingTrackInfo" track means a fetch was in progress, which sets needTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again immediately, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // The spinner, refresh item and expandable flags are restored here. When the playlist
            // manager is busy, the branch below keeps these restored values instead of recomputing
            // them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else { // if there is no saved instance state //
            needTrackInfo = false;
        }

        // Get any parameters passed in via the intent that launched this activity.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Taken from the intent only on a fresh creation, so a recreation after rotation does
            // not start the same track again. -1 means no track was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while a launch from the
        // notification or any recreation gives false.
        autoStartPending = (savedInstanceState == null && !fromNotification);

        // There are three paths. An idle manager with an expandable playlist is asked to load it,
        // and the list arrives later by broadcast. An idle manager with a fixed playlist builds it
        // here synchronously. A busy manager is left to deliver the list by broadcast, with the
        // spinner shown while it expands.
        if (!Radio145008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145008_track_types, R.array.Radio145008_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !needTrackInfo) {
                    // 24*60*60*1000 == 1 day in milliseconds
                    loadPlaylist(24*60*60*1000);
                } else {
                    // A max age of 0 is passed instead of one day when the info dialog is open or
                    // was being fetched.
                    loadPlaylist(0);
                }
            } else {
                // Builds the fixed playlist from the four parallel resource arrays. The folder and
                // id must match those used in expandPlaylist and onPrepareDialog, and
                // isSamePlaylist comparisons rely on the id being this class's name.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio145008/radio_playlist_5";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Radio145008_track_files, R.array.Radio145008_track_titles, R.array.Radio145008_track_descriptions, R.array.Radio145008_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                bindPlaylistToList();
            }
        } else { // if playlist is already being managed //
            // On recreation the restored flags are kept. Only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145008_track_types, R.array.Radio145008_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio145008_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the theme's primary colour until a palette swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * toolbarBg of -1 selects the primary colour of the themed context for toolbar_theme. Any
     * other value is used as given. The play, pause and stop icons and the title and time text are
     * then coloured with toolbarColor.
     */
    private void applyToolbarColor(int toolbarBg) {
        if (toolbarBg == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarColor = toolbarBg;
        }

        // Starts equal to the toolbar colour and is replaced by the text colour ThemeUtils derives
        // for that background when the theme attribute resolves.
        toolbarTextColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape from its alpha and replaces its colour with the tint.
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarColor);
        }

        ImageView stopImageView = findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }
    @Override
    protected void onToolbarSwatchReady(int sideBarBg, int toolbarBg) {
        // -1 means the swatch gave no sidebar colour. In that case the control bar keeps its
        // background and only the toolbar colours are reapplied.
        if (sideBarBg != -1) {
            accentColor = sideBarBg;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColor(toolbarBg);
    }

    private static String getEventName() {
        // Lower-cases the fixed word, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode preference is reread on each start, so a change made elsewhere applies
        // on return.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding happens once per start. bindRequested is set before the connection callback so a
        // second onStart, or playTrack, does not bind again while the first bind is pending.
        // PLAYER_TYPE 3 is the same value this class assigns to audioService.playerType.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null. onStop unregisters it and sets it back to null,
        // so every onStart registers a fresh one and none is registered twice.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound and playing this playlist. onServiceConnected
        // repeats it once the binding arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED manager status expands
        // again, a SAVED status reloads with a one-day max age, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            CacheState status = Radio145008_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                loadPlaylist(24*60*60*1000);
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
        // Saves the scroll position and current track before the activity can be stopped or
        // killed.
        saveListPosition();
        retainingInstance = false;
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

        // Hands the current list to the manager for saving, except while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio145008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows interruption of the background reconciliation, and
        // onPostExecute does nothing for a cancelled task.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Matches the bindService from onStart or playTrack. Unbinding while only requested is
        // valid because the connection object was registered.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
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

        // Blinking and the progress updates start again from onServiceConnected on return.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes updateNowPlayingUi rewrite the title on return,
        // since it sets the title only when this view is null.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is removed, and startProgressWhenReady is cleared with it.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback finds no pending state, and
        // references to the track and the service are dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back. The scroll offset is stored only
        // while the info dialog is showing, and otherwise onCreate restores 0.
        super.onSaveInstanceState(outState);
        // Save any data that we want to preserve after a possible system shutdown.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Builds the playlist descriptor with folder, modes and id, but adds no tracks here. It is
     * stored as the manager's last playlist, and an EXPAND request with the resource array ids,
     * the JSON filename and save-after-expanding set is started. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145008_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio145008/radio_playlist_5";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.playlistId = getClass().getName();
        Playlist pl = pe.build();
        Radio145008_PlaylistManager.setLastPlaylist(pl);
        refreshIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145008_track_files);
        refreshIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145008_track_titles);
        refreshIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145008_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145008_track_types);
        refreshIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145008_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        showRefreshSpinner();
    }

    /**
     * Before onCreate sets recyclerView there is nothing to bind. The adapter is created once, and
     * later calls only swap in the new playlist, so the list keeps its adapter across reloads.
     */
    private void bindPlaylistToList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145008));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index saved by saveListPosition, or to 0 if none was saved.
        restoreListPosition();
        // Auto-play waits for both a playlist and a bound service. The requested track plays only
        // if the service is stopped, or paused on another playlist. For example, AutoPlayTrack 4
        // with a stopped service plays index 4, while a service already playing leaves it alone.
        // In both cases the request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistInService = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistInService = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService)) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so there is nothing to clear.
                return;
            }
            autoStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145008");
    }

    /**
     * The local selection is always moved. The service receives the playlist and a play request
     * only when the adapter has an item at that position and the service is bound. Otherwise the
     * click changes only the list's current index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 and auto-start off are set every time this activity hands a playlist
            // to the service.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updateNowPlayingUi write the new
            // track's title.
            trackTitleView = null;
            // startService has already delivered the play request. The bind only makes the service
            // reachable from here for later calls.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private SharedPreferences getPlaylistPrefs() {
        // One preferences file holds both REPEAT_MODE and PLAYLIST_MODE, stored as enum names.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the bound service, to the local playlist and to preferences, in that
     * order, and any piece that is missing is skipped. commit writes synchronously. A null or
     * empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

    /**
     * Unlike repeat mode, shuffle is written onto the service's playlist object, not passed
     * through a service setter. The local and service copies can be different objects until
     * onServiceConnected or syncPlaylistWithService unifies them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

    /**
     * The local playlist's mode is used first, then the service's, then SEQUENTIAL. For example,
     * in onCreate before any playlist exists and before the service binds, the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    private void restoreListPosition() {
        // getPreferences(0) opens this activity's own private preferences, which saveListPosition
        // writes to.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are stored with the scroll position
                    // only when a playlist exists.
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

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for an expandable playlist. If the spinner was requested
        // before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean optionSelected = false;
        switch (menuItem.getItemId()) {
            // This entry only shows a toast and never scrolls.
            case R.id.goto_current_track: {
                optionSelected = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                optionSelected = true;
                // The scroll position is saved before the manager replaces the list, so
                // restoreListPosition can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145008");
                break;
            }
            // The repeat entries count as handled only when a playlist exists. Otherwise the base
            // class gets the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    optionSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    optionSelected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    optionSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // optionSelected stays false after changing shuffle, so the item is also passed to the
            // base class.
            case R.id.shuffle_mode_off: {
                optionSelected = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                optionSelected = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                optionSelected = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Text is chosen in order. First comes the active service's now-playing text, unless
            // empty or the no_track string, with a remote track's URI appended. Next comes the
            // local current item via getListeningToText, and last the app name. For example, now
            // playing "Song" from a remote stream gives the listening_to string with "Song", a
            // space, then the stream URI.
            case R.id.share: {
                optionSelected = true;
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            default:
                break;
        }

        if (!optionSelected) {
            optionSelected = super.onOptionsItemSelected(menuItem);
        }

        return optionSelected;
    }

    private boolean isPlayingPlaylist() {
        // Without both objects the service cannot be playing this list. Otherwise isSamePlaylist
        // decides.
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    private int displayRotation = -1;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Never add a context menu or context menu item if index is out of range!
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUPID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is also held back on devices without telephony.
        if (ringtoneEnabled && isPhone()) {
            menu.add(MENU_GROUPID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUPID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUPID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Only call super.onContextItemSelected(item) if the action should not be handled by this Activity.
        // If we handle the selection here, return true. If we don't handle it, pass it up the inheritance hierarchy!

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Storing the track and showing the progress dialog is all that happens here.
            // onPrepareDialog starts the fetch.
            case MENU_GROUPID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(index);
                    if (currentTrack != null) {
                        pendingTrack = currentTrack;
                        showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // The three set-as-sound entries share one flow. With write-settings access, granted
            // or implied before Android 6, the storage permission step runs next. Without it, the
            // user is sent to the settings screen and onActivityResult continues.
            case MENU_GROUPID_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_AS_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(SET_AS_RINGTONE, index);
                    }
                }
                break;
            }
            case MENU_GROUPID_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_AS_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case MENU_GROUPID_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_AS_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(SET_AS_ALARM_SOUND, index);
                    }
                }
                break;
            }
            case MENU_GROUPID_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(index);
                        if (currentTrack != null) {
                            String text = getListeningToText(currentTrack);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            // Play and resume both go through playTrack, which restarts the service on that index.
            case MENU_GROUPID_PLAY: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145008");
                break;
            }
            case MENU_GROUPID_RESUME: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145008");
                break;
            }
            // Pause and stop are sent only when the index is the current track of the playlist the
            // service holds. For other rows they do nothing.
            case MENU_GROUPID_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrackInServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrackInServicePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            case MENU_GROUPID_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrackInServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrackInServicePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            // For the playing track, playback is stopped before its cached size is reset to 0. For
            // any other track only the size is reset, and only with a bound cache service. The
            // list is redrawn when either happened.
            case MENU_GROUPID_REMOVE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrackInServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isCurrentTrackInServicePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(index), 0);
                        changed = true;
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
            case MENU_GROUPID_REMOVE_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // With a bound cache service the call is direct. Otherwise the same action
                        // goes to AudioCacheService as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUPID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case MENU_GROUPID_CACHE_FOR_OFFLINE_USE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only downloadable tracks that are not live streams can be cached.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUPID_PLAY_ONLINE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Builds a play PendingIntent for this index and attaches a second
                        // PendingIntent that reloads this playlist, so the cache service can start
                        // playback when it is ready. Each PendingIntent gets a fresh request code,
                        // so it is not matched with an earlier one of the same intent.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist nextPlaylist = playlist;
                        String nextTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (nextPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", nextPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145008_PlaylistManager.getActionPrefix());
                        if (nextTitle != null && !nextTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", nextTitle);
                        }
                        Intent loadIntent = Radio145008_PlaylistManager.createLoadIntent(this, "Radio145008_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The download is queued with auto-play, directly when the cache service
                        // is bound or by intent otherwise. A null PendingIntent shows an error
                        // toast instead.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145008");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports true, even when its conditions skipped the action.
        return true;
    }

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog and the system request both finish
        // asynchronously and need the action and index later.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Have we been granted access permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Offer rationale for accepting permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Radio145008.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                // The rationale dialog's OK button repeats the request with the stored code.
                // Cancel and dismissal clear the pending state.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener
                );
            } else {
                // The outcome arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // We have already been granted permission
            // Do the thing that required storage permission
            switch (requestCode) {
                // With permission already granted the action runs at once, and the pending state
                // is cleared afterwards.
                case SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The track index comes from the stored field, not from the result. An empty grant
            // array, as on a cancelled request, performs nothing. The pending state is cleared
            // afterwards for every code.
            case SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending action, then offers to open the system page that grants write-settings
     * access to this package. The result returns to onActivityResult under
     * WRITE_SETTINGS_REQUEST_RESULT.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's own package so the settings
                                // page opens for it.
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_RESULT);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android 6 the permission is granted at install. Settings.System.canWrite exists
        // only from Android 6.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * May be called from a task callback, so pending state is cleared at once and the dialog work
     * is posted to the UI thread. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                        // ShoutcastInfo.empty() is compared by reference as the no-metadata marker.
                        // Any other non-null info is shown as stream metadata.
                        if (info != null && info != ShoutcastInfo.empty()) {
                            // We have shoutcast metadata to display
                            String nl = System.getProperty("line.separator");
                            // For example, item "Station" with song "Tune" gives a title of
                            // "Station", two line separators, then "Tune". An empty song title
                            // leaves just the item title.
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Five lines follow: online or offline from a non-zero status, current
                            // and unique listeners, peak, maximum, and bitrate.
                            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            // We don't have shoutcast metadata to display
                            trackInfoTitle = item.title;
                            // An empty string hides the stream row in onPrepareDialog.
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked, so their rows are hidden. Only the
                        // title, stream data and the item's description can show.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // Every time we show a new dialog, set scroll position back to top.
                        trackInfoScrollY = 0;

                        // showingTrackInfo must be set before showDialog, because onPrepareDialog
                        // leaves the view untouched when it is false.
                        showingTrackInfo = true;
                        showDialog(AUDIO_TRACK_INFO_DIALOG);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                // The view is inflated once per created dialog. Managed dialogs are reused, so
                // content is set in onPrepareDialog, which runs on every showDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so a later recreation
                                        // does not restore a closed dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case AUDIO_GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the tasks report no progress. Cancelling acts only while a
                // task is pending, then cancels it and removes the dialog.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                );
                break;
            }
            default:{
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == AUDIO_TRACK_INFO_DIALOG) {
            // Leaves the view untouched when no info is meant to be shown or the view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string instead of a blank
                // row.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each of the artist, album, year, stream and description rows follows the same rule.
            // Heading, divider and text are visible with the text set when the value is non-empty,
            // and all three are GONE otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the ScrollView has been laid out.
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog needs a pending track to fetch for. Without one the dialog is
            // removed in a posted runnable, which runs after this prepare call returns.
            final AudioItem pending = pendingTrack;
            if (pending == null) {
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    );
                }
            } else {
                // Live streams fetch their status page with MetadataFetchTask. Other tracks read their
                // tags, either over the network or from an app asset.
                if (pending.type.isLiveStream()) {
                    // A live stream whose URI differs from lastBadHtml fetches its status page in
                    // the background. Otherwise showTrackInfo runs at once with the empty info
                    // marker.
                    if (isNewHtml(pending.uri)) {
                        pendingTrack = pending;
                        DownloadCallback callback = new DownloadCallback(this, pending);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{pending.uri});
                    } else {
                        showTrackInfo(pending, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live tracks are read by one of two tasks. Both report through the same
                    // callback, which ends in showTrackInfo.
                    pendingTrack = pending;
                    Radio145008TrackInfoCallback callback = new Radio145008TrackInfoCallback(this, pending);
                    if (!pending.isAsset()) {
                        // We are processing a stream request
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // The task is stored before execute, so a cancel from the dialog or
                        // onDestroy can reach it.
                        pendingTask = task;
                        task.execute(new String[]{pending.uri});
                    } else {
                        // We are processing a local asset request
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        // Assets are opened under the playlist folder. For example, a URI "a.mp3"
                        // with the default folder opens "Radio145008/radio_playlist_5/a.mp3". An
                        // empty or null folder leaves the URI as is.
                        String theSuffix = pending.uri;
                        String theFolder = playlist != null ? playlist.folder : "Radio145008/radio_playlist_5";
                        if (theFolder != null && !"".equals(theFolder)) {
                            theSuffix = theFolder + "/" + theSuffix;
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(theSuffix);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ErrorRunnable(this, pending));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored action through the storage
        // permission step if access is now granted, and clears it otherwise.
        if (requestCode == WRITE_SETTINGS_REQUEST_RESULT) {
            if (canWriteSettings()) {
                // Re-request storage permission, if we were asked to do so.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCacheFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Background reconciliation of each playlist track's cache entry with the files on disk and
     * the service's playback state. doInBackground returns whether any entry changed, and
     * onPostExecute redraws the list for a true result that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio145008 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // dnCache controls whether cached files count as present. cfou controls whether
                // queued downloads are restarted.
                boolean dnCache = CacheSettings.isCacheEnabled();
                boolean cfou = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentListIsInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem current = currentListIsInService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancelling in onStop stops it
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cached = activity.audioCacheService.getItem(uri);

                            // An entry marked cached whose file is missing, or with caching off,
                            // loses its cached flag. A DOWNLOADED entry not marked cached gains
                            // the flag if its file is present, and is reset to NONE if not.
                            if (cached.cached) {
                                boolean canDelete = dnCache && activity.isCacheFilePresent(cached.fileName);
                                if (!canDelete) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canDelete = dnCache && activity.isCacheFilePresent(cached.fileName);
                                if (canDelete) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cached.state;
                            // Queued entries restart when auto-download is on. Entries left
                            // PLAYING or STREAMING on anything but the service's current track are
                            // set to STOPPED.
                            if (cfou && cacheState == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!(currentListIsInService && isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service continues without
                        // marking a change.
                        if (currentListIsInService && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag and downloaded-state
                    // rules apply. Unchanged entries continue without setting changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cached = activity.audioCacheService.getItem(uri);
                            if (cached.cached) {
                                boolean canDelete = dnCache && activity.isCacheFilePresent(cached.fileName);
                                if (!canDelete) {
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                               continue;
                            } else {
                                boolean canDelete = dnCache && activity.isCacheFilePresent(cached.fileName);
                                if (canDelete) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        
        /**
         * Registered in onStart for five service actions. It updates the controls only while the
         * service holds this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only process intents belonging to the playlist managed by this activity.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no constant.
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the title and the pause button, stops blinking, and resets
                    // the bar and time to the start.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The seek bar is looked up here, because this is the only place in the
                    // activity that assigns it. The title is cleared unless it already reads
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar, when held, and the time label both take the reported position.
                    // The label is updated even without a seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the current title is already no_track. For example, a late title
                // after stop gives an empty title line.
                String songName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (songName == null || songName.length() == 0) {
                    songName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        songName = "";
                    }
                }
                setTitleText(songName);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Keeps the service from the binder's reference, then refreshes the controls and
            // restarts blinking if the service is paused on this playlist.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            
            // A service with no list gets the local one. A service already holding the same
            // playlist supplies its copy, which replaces the local list and the adapter's list so
            // both share one object.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // If service is not playing a list, pass local list to service.
                    audioService.setPlaylist(playlist);
                    // Player type 3 and auto-start off match what playTrack sets.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopt the service's copy of the same playlist.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Here the pending track or auto-start plays only when the service is stopped, or
                // paused on a different playlist. The flags are cleared so bindPlaylistToList does
                // not repeat it.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    private int autoPlayTrack = -1;

    private void updateNowPlayingUi() {
        // Works only for a bound service on this playlist. The title is written only when the
        // cached title view is null, and a position of -1 shows 0:00.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps at most one progress update queued on the
                        // label. The first update runs after 1000 ms.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time label from the service position and posts itself again after
     * 1000 ms while the service is playing, so the chain ends when playback stops. Until the
     * Stopped broadcast assigns seekBar, the label branch runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes listToCopy the service's playlist. When the service's list differs from the local one
     * but is the same playlist, the current index is moved to the service's current track, found
     * by item, then by URI. A service list for another playlist returns without handing anything
     * over.
     */
    private void syncPlaylistWithService(Playlist listToCopy) {
        if (audioService != null && listToCopy != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(listToCopy)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // Recomputes the position when the service list has no current index or its
                    // current item differs from the service's item. For example, a track found at
                    // index 3 of listToCopy makes 3 current, while a missing track gives -1 and
                    // leaves the index unchanged.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            position = listToCopy.indexOf(track);
                            if (position == -1) {
                                position = listToCopy.indexOf(track.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (listToCopy.isValidIndex(position)) {
                        listToCopy.setCurrentIndex(position);
                    }
                }
                // Copy the service's playback state.
                listToCopy.playerState = audioService.getState();
            }
            // Store the copied list in the service.
            audioService.setPlaylist(listToCopy);
            // Reached also when the service had no list at all, so a bound service always ends
            // holding listToCopy.
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results. A loaded or expanded list replaces the local one, and a
         * missing saved list triggers an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local list is replaced. It is true when the service holds
                // no list or the same playlist, and then the new list is handed to the service.
                boolean isPlaylistInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat off and keeps the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio145008_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. The list first takes the service's current track and
                    // state, then is bound to the adapter, and is saved before the service
                    // receives it.
                    syncPlaylistWithService(playlist);
                    bindPlaylistToList();
                    savePlaylist();

                    if (isPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except there is no save here, because the expand
                // request asked the manager to save. The spinner is hidden at the end.
                boolean isPlaylistInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio145008_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    bindPlaylistToList();
                    if (isPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on a status name that is not a CacheState constant. Of
                    // the error kinds, only an expansion failure changes the UI, by hiding the
                    // spinner.
                    CacheState playlistStatus = CacheState.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhone() {
        // A missing telephony manager counts as a phone, and only PHONE_TYPE_NONE rules it out.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type only. Each failure shows a toast and stops. Otherwise the
     * track, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null) {
            // An invalid index leaves track null and shows the could-not-get-item toast below.
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!isPhone()) {
            // Devices without telephony can still set notification and alarm sounds.
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here have names. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", album "Live" and artist "Band" give "Song
     * (Live, Band)", followed by " " and the URI when it is shareable. With no title the URI alone
     * is used, or "" if there is none. A non-empty result is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " ("; // (album, artist, year)
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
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
                trackInfo = title;
            } else {
                // Without a title the URI alone is used, and null or empty becomes "", which
                // returns "" below.
                trackInfo = item.uri;
                if (trackInfo == null) {
                    trackInfo = "";
                } else if (trackInfo.length() == 0) {
                    trackInfo = "";
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop forward the service's own actions and do nothing while unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145008");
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
            // Previous and next go to the service when it holds this playlist. Otherwise only the
            // local selection moves and the list is redrawn, and without a playlist an error toast
            // shows.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports,
            // with a toast naming the new state.
            Playlist.ShuffleMode plmode = getPlaylistMode();
            if (plmode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts from
            // OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private void showRefreshSpinner() {
        // Without a menu item yet, the flag defers the spinner until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even without a menu item, so a deferred spinner request is dropped too.
        startProgressWhenReady = false;
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is selected before the station's own file is merged into it,
            // and the order matters for where the merge lands.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145008_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A disconnect clears the bound flag and drops metadataLoader, but keeps
            // audioCacheService.
            metadataLoader = null;
        }
    };

    private void setTimeText(String text) {
        // The label is looked up lazily, so callers work before the controls exist and after the
        // view was dropped.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when the view is missing, because saved state and the
        // Stopped and now-playing handlers compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age. For example,
     * 24*60*60*1000 is one day, and onCreate passes 0 while the info dialog is involved. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.LOAD", null, this, Radio145008_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145008_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(playlistIntent);
    }
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.SAVE", null, this, Radio145008_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145008_playlist.json");
        // The list travels to the manager through its static last-playlist slot, so the slot is
        // set before the save intent is started.
        Radio145008_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist.
        // Otherwise play shows, so exactly one of the two is visible, and the stop button is not
        // changed.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
