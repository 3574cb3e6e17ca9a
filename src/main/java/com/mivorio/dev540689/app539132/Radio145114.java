/*
 * Shows a list of radio tracks defined by resource arrays, plays them through a bound
 * AudioService, and keeps the title, time label, seek bar and play/pause buttons in step with that
 * service. The playlist is either built directly from the arrays in onCreate or, when it is
 * expandable, loaded, expanded and saved by Radio145114_PlaylistManager. The manager's results
 * come back as local broadcasts to PlaylistManagerReceiver and are then pushed to the list adapter
 * and the service. Playback changes come back as local broadcasts to AudioServiceReceiver. Binding
 * and every receiver registration happen in onStart and are undone in onStop, so service updates
 * reach the UI only while the screen is started. The options menu, the per-track context menu and
 * the permission dialogs add sharing, repeat and shuffle modes, ringtone setting and a track-info
 * dialog.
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

public class Radio145114
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static ActivityHelper themeChecker = new ActivityHelper();
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; serviceBound, not
     * this field, tells whether the connection is still live. It stays null until the first bind
     * completes, which is why almost every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. While it is null, the download and delete paths
     * fall back to sending intents to AudioCacheService, and cancel and cache sync do nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MetadataLoader pendingTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These six text fields and trackInfoScrollY hold the content of the track-info dialog.
     * showTrackInfo fills them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved under
     * "GettingTrackInfo"; finding it in the restored bundle counts as a recreated activity in
     * onCreate, and onPrepareDialog for dialog 3 then starts the fetch for it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, if any. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * A URI that isNewMetadata treats as already known, so a live stream with this URI shows empty
     * info instead of being fetched again. It is volatile, so a read on any thread sees the latest
     * write.
     */
    volatile String lastBadHtml;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is created. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the options menu; it is set only when the playlist is
     * expandable, and otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be up; cleared by its OK button or by
     * cancelling it. onPrepareDialog fills the dialog only while it is set, and after recreation
     * it also makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be replaced by the service's own instance on connect, or by
     * the manager's cached playlist after a load or expand, so other code must not hold on to an
     * earlier reference.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; then the
     * playlist comes from Radio145114_PlaylistManager and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that sees
     * both a playlist and a connected service may start track 0 and then clears it, so at most one
     * automatic start happens per launch.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * -1 means not yet known; onCreate resolves it through AppConfig. It picks the app name used
     * in fallback share text.
     */
    int stationId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Category (1 ringtone, 2 notification sound, 3 alarm sound, as added to the context menu) and
     * track of a request that is waiting on a permission dialog or the settings screen; -1 means
     * none. The category also serves as the permission request code.
     */
    private int pendingCategory = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Last text put in the title label, kept even when the label is missing so it can be saved and
     * restored. AudioServiceReceiver compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * One Toast reused by showMessage, so a new message replaces the text already shown instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default tint for both accent fields until applyThemeColors finds a theme color or is given
     * one.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    /**
     * serviceBound is true between connect and disconnect; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these starting values the track context menu offers only share, and
     * onContextItemSelected acts only on groups whose flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label; flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it from metadata callbacks run on the
     * activity's thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start once both a playlist and a connected service exist, read from the
     * "AutoPlayTrack" extra on a fresh launch only; -1 means none.
     */
    private int autoPlayIndex = -1;
    /**
     * Called when the bind from onStart or playTrack completes. It puts the service and the screen
     * on one playlist object and performs the pending automatic start, if any.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks that follow
            // cover a reference that yields null.
            Radio145114.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Radio145114.this.serviceBound = true;
            Radio145114.this.updateNowPlayingUi();
            // A service already paused on this playlist stops the blinker, as the Paused broadcast
            // handler does.
            if (Radio145114.this.audioService != null && Radio145114.this.isPlayingThisPlaylist() && Radio145114.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Radio145114.this.blinker != null) {
                    Radio145114.this.blinker.stop();
                }
            }
            // Three cases: a service with no playlist or an empty one takes ours; a service
            // already holding the same playlist hands us its instance, so current index and state
            // are shared and the adapter is pointed at it; a service on another playlist keeps it.
            if (Radio145114.this.playlist != null && Radio145114.this.audioService != null) {
                Playlist servicePlaylist = Radio145114.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio145114.this.audioService.setPlaylist(Radio145114.this.playlist);
                    Radio145114.this.audioService.playerType = 3;
                    Radio145114.this.audioService.setAutoStart(false);
                } else if (Radio145114.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio145114.this.playlist = servicePlaylist;
                    Radio145114.this.audioService.playerType = 3;
                    Radio145114.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio145114.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over the first-launch rule. The return
                // skips the initialLoad branch, so track 0 is not started right after the
                // requested track, and initialLoad is cleared so refreshPlaylistView will not
                // start track 0 later either. As there, a track starts only when the service is
                // stopped, or paused on another playlist.
                boolean isPlaying = Radio145114.this.playlist.isSamePlaylist(Radio145114.this.audioService.getPlaylist());
                // Worked cases: stopped gives true; paused on this playlist gives false || (true
                // && false) = false, so a paused track is not replaced; paused on another playlist
                // gives true.
                boolean mayStart = Radio145114.this.audioService.isStopped() || Radio145114.this.audioService.isPaused() && !isPlaying;
                if (Radio145114.this.autoPlayIndex >= 0) {
                    if (mayStart) {
                        Radio145114.this.playTrack(Radio145114.this.autoPlayIndex);
                    }
                    Radio145114.this.autoPlayIndex = -1;
                    Radio145114.this.initialLoad = false;
                    return;
                }
                if (Radio145114.this.initialLoad) {
                    if (mayStart) {
                        Radio145114.this.playTrack(0);
                    }
                    Radio145114.this.initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio145114.this.serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Once connected, the cache service first selects the "audio_cache.dat" store and then loads
     * and merges this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio145114.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio145114.this.cacheServiceBound = true;
            Radio145114.this.audioCacheService.selectCache("audio_cache.dat");
            Radio145114.this.audioCacheService.loadAndMerge("Radio145114_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio145114.this.cacheServiceBound = false;
            // A disconnect drops the pending task along with the bound flag.
            Radio145114.this.pendingTask = null;
        }
    };
    /**
     * The time label alternates each tick between VISIBLE and INVISIBLE. INVISIBLE keeps
     * its layout space, so the controls do not shift while it blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Radio145114.this.currentTimeView != null) {
                if (Radio145114.this.blinkVisible) {
                    Radio145114.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio145114.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio145114.this.blinkVisible = !Radio145114.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label once a second. It reposts itself with a 1000 ms delay
     * only while the service reports playing, so the chain ends by itself after a pause or stop. A
     * position of -1 shows "0:00" and is still passed to the seek bar. It posts on the seek bar
     * when there is one, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio145114.this.audioService != null) {
                int position = Radio145114.this.audioService.getPosition();
                if (Radio145114.this.seekBar != null) {
                    if (position != -1) {
                        Radio145114.this.seekBar.setProgress(position);
                        Radio145114.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio145114.this.seekBar.setProgress(position);
                        Radio145114.this.setTimeText("0:00");
                    }
                    if (Radio145114.this.audioService.isPlaying()) {
                        Radio145114.this.seekBar.postDelayed(Radio145114.this.progressUpdater, 1000L);
                    }
                } else {
                    if (position != -1) {
                        Radio145114.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio145114.this.setTimeText("0:00");
                    }
                    if (Radio145114.this.audioService.isPlaying()) {
                        Radio145114.this.currentTimeView.postDelayed(Radio145114.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio145114_activity_title);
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: fills the control stub, wires the buttons, sets up the list, restores
     * saved state, then either asks the playlist manager for the playlist or builds it from
     * resources. audioService is still null in onCreate, so any automatic start waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio145114_activity_title);
        ViewStub radioStub = this.findViewById(R.id.music_controls);
        if (radioStub != null) {
            radioStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in radio_controls.
            radioStub.setInflatedId(-1);
            if (radioStub.inflate() == null) {
                radioStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and null-checked, since the inflated controls may not
        // contain it.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppConfig.getStationId(this);
        }
        boolean activityWasRecreated = false;
        // A saved bundle with the track-info dialog up, or with a fetch in progress, marks a
        // recreated activity; that makes the playlist load below use a max age of 0 instead of
        // 86400000 ms (24 hours).
        if (savedInstanceState != null) {
            this.showingTrackInfo = activityWasRecreated = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                activityWasRecreated = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved title text back in the label.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh launch, so a rotation does not restart the requested track.
            this.autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch with fromNotification true sets initialLoad false, so track 0 is never
        // started automatically for it.
        this.initialLoad = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is requested from it and the list fills
        // when its reply is handled; otherwise the playlist is built right here from the track
        // arrays. When the manager is busy, no new request is made and the playlist stays null
        // until one of its broadcasts arrives.
        if (!Radio145114_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145114_track_types, R.array.Radio145114_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(activityWasRecreated || this.showingTrackInfo ? 0L : 86400000L);
            } else {
                // The folder, modes and class-name id set here match those in expandPlaylist, so
                // playlists from either path carry the same settings.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio145114/radio_playlist_29";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio145114_track_files, R.array.Radio145114_track_titles, R.array.Radio145114_track_descriptions, R.array.Radio145114_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145114_track_types, R.array.Radio145114_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expand still running after recreation shows the spinner again.
            if (Radio145114_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Sets accentColor and tints the play, pause and stop buttons, the title and the time label
     * with it. -1 means take the primary color of the toolbar_theme attribute; if that attribute
     * resolves to 0, accentColor keeps its earlier value. accentColorDark is derived and stored
     * but not applied here.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrId));
            }
        } else {
            this.accentColor = themePrimaryColor;
        }
        this.accentColorDark = this.accentColor;
        int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            this.accentColorDark = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrId), this.accentColor);
        }
        ImageView playButtonImage = this.findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = this.findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView stopButtonImage = this.findViewById(R.id.stop);
        if (stopButtonImage != null) {
            stopButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlBar = this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(primaryColorDark);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reads the playback mode, binds to AudioService once, and registers the three receivers; each
     * receiver field is null-checked, so a second onStart without an onStop does not register
     * twice. The final UI update covers a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and a PLAYER_TYPE extra of 3;
            // BIND_AUTO_CREATE creates the service when it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, pmFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            CacheState pmStatus = Radio145114_PlaylistManager.readStatus(this);
            if (pmStatus == CacheState.EXPANDED) {
                this.expandPlaylist();
            } else if (pmStatus == CacheState.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio145114_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Started again from onServiceConnected once onStart has bound again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Also clears startProgressWhenReady, so onCreateOptionsMenu does not restart the spinner
        // later.
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        Object retainableObject = super.onRetainCustomNonConfigurationInstance();
        return retainableObject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the track arrays into a playlist, save it as
     * "Radio145114_playlist.json" afterwards, and reply with PLAYLIST_EXPANDED. The template built
     * here, without addTracks, carries only folder, modes and id, and is handed over through
     * setCachedPlaylist before the service is started. The spinner runs until that reply or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio145114_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio145114/radio_playlist_29";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = this.getClass().getName();
        Radio145114_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145114_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145114_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145114_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145114_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145114_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, and then makes the pending
     * automatic start when a service is connected: the AutoPlayTrack index if set, otherwise track
     * 0 on an initial load. initialLoad is cleared only when a service was present, so a call
     * before binding leaves the start to onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio145114));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Example: autoPlayIndex 2 with the service stopped plays track 2, then both
            // autoPlayIndex and initialLoad are cleared, so track 0 is not started after it.
            if (this.autoPlayIndex >= 0) {
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                if (!this.initialLoad) {
                    return;
                }
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    this.playTrack(0);
                }
            }
            this.initialLoad = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        Radio145114.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145114");
    }

    /**
     * The playlist cursor is moved first, so the service receives the playlist already pointing at
     * the track. The item is taken from the adapter, and nothing is sent while the service is
     * unknown. Clearing trackTitleView makes updateNowPlayingUi read the new title. If the
     * connection has dropped, the play intent is also used to bind again, and onServiceConnected
     * then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem sourceItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (sourceItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preference file for repeat and shuffle choices, separate from the activity's own
        // preferences used for the list position.
        return this.getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE with commit, which writes synchronously. A null or empty feedback shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs2 = this.getAudioPreferences();
        if (prefs2 != null) {
            SharedPreferences.Editor prefsEdit2 = prefs2.edit();
            if (prefsEdit2 != null) {
                prefsEdit2.putString("REPEAT_MODE", mode.name());
                prefsEdit2.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            this.showMessage(feedback);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which can be the same
     * object after onServiceConnected, then stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs2 = this.getAudioPreferences();
        if (prefs2 != null) {
            SharedPreferences.Editor prefsEdit2 = prefs2.edit();
            if (prefsEdit2 != null) {
                prefsEdit2.putString("PLAYLIST_MODE", mode.name());
                prefsEdit2.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            this.showMessage(feedback);
        }
    }

    /**
     * Order of precedence: the local playlist's mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs2 = this.getPreferences(MODE_PRIVATE);
        if (prefs2 != null) {
            int listIndex = prefs2.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
     * with an empty list; that is stored as 0. The player state name and current track are stored
     * alongside.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs2 = this.getPreferences(MODE_PRIVATE);
            if (prefs2 != null) {
                SharedPreferences.Editor prefsEdit2 = prefs2.edit();
                if (prefsEdit2 != null) {
                    prefsEdit2.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        prefsEdit2.putString("playerState", this.playlist.playerState.name());
                        prefsEdit2.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEdit2.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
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
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This screen always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Radio145114.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145114");
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            }
            // With an active service, the text is the listening_to string around the now-playing
            // text, unless that is empty or equals no_track, followed by the URI of a remote
            // current item. Without an active service, the local current item goes through
            // getShareText. Empty text falls back to listening_to with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppConfig.getAppName(this, this.stationId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // The stop action is sent whichever playlist the service holds.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * False until a service is bound and a playlist exists; most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareContextEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 4: {
                if (!this.shareContextEnabled) break;
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        String shareText = this.getShareText(item);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.stationId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                if (shareIntent == null) break;
                this.startActivity(shareIntent);
                break;
            }
            case 1: {
                // Groups 1 to 3 need both write-settings access and storage permission: with
                // settings access already granted they go straight to the storage step; otherwise
                // the settings screen comes first and onActivityResult continues with the storage
                // step.
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, trackIndex);
                    break;
                }
                this.requestWriteSettingsPermission(1, trackIndex);
                break;
            }
            case 2: {
                if (!this.notificationSoundEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, trackIndex);
                    break;
                }
                this.requestWriteSettingsPermission(2, trackIndex);
                break;
            }
            case 3: {
                if (!this.alarmSoundEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, trackIndex);
                    break;
                }
                this.requestWriteSettingsPermission(3, trackIndex);
                break;
            }
            case 11: {
                // Group 11 queues a download of a downloadable, non-live track and passes a
                // PendingIntent that sends the PLAY action for this track to AudioService, with a
                // second PendingIntent that loads the saved playlist file. Each PendingIntent
                // takes its own request code from RequestCodes. Without a bound cache service the
                // same request goes out as a DOWNLOAD intent.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist cachePlaylist = this.playlist;
                        String trackTitle = item.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145114_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Radio145114_PlaylistManager.createLoadIntent(this, "Radio145114_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPending != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.uri, false, true, autoPlayPending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoPlayPending);
                                this.startService(cacheIntent);
                            }
                            Radio145114.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145114");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Group 13 cancels only through the bound cache service; there is no intent
                // fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both play the track and log a Play event.
                this.playTrack(trackIndex);
                Radio145114.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145114");
                break;
            }
            case 15: {
                this.playTrack(trackIndex);
                Radio145114.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145114");
                break;
            }
            case 16: {
                // Pause is sent only when the service holds this playlist and the index is valid
                // in it; stop in group 17 uses the same test.
                boolean isPlayingThisTrack = false;
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(trackIndex)) {
                    isPlayingThisTrack = true;
                }
                if (!isPlayingThisTrack) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                boolean isPlayingThisTrack = false;
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(trackIndex)) {
                    isPlayingThisTrack = true;
                }
                if (!isPlayingThisTrack) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 18: {
                // Group 18 stops playback if the service holds this playlist, sets the track's
                // cache size to 0 when the cache service is bound, and redraws the list only when
                // one of these happened.
                if (this.audioService == null || this.playlist == null) break;
                boolean isPlayingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(trackIndex);
                boolean adapterUpdated = false;
                if (isPlayingThisTrack) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(trackIndex), 0);
                    }
                    adapterUpdated = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setSize(this.playlist.getUri(trackIndex), 0);
                    adapterUpdated = true;
                }
                if (!adapterUpdated) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            case 19: {
                // Group 19 deletes the cached copy through the bound service, or with a DELETE
                // intent when it is not bound.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 6: {
                // The item goes into pendingItem before dialog 3 is shown, because onPrepareDialog
                // for that dialog starts the fetch from pendingItem.
                if (this.playlist == null) break;
                AudioItem selectedItem = this.playlist.getItem(trackIndex);
                if (selectedItem == null) break;
                this.pendingItem = selectedItem;
                this.showDialog(3);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Stores the request, then acts at once when storage permission is already granted (0 is
     * PERMISSION_GRANTED), shows a rationale dialog first, or asks directly using the category as
     * request code. Categories map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, because
     * getRingtoneTypeName accepts only 1, 2 and 4.
     */
    private void requestStoragePermission(int category, int trackIndex) {
        this.pendingCategory = category;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the negative button also
                            // arrives here and clears the pending request.
                            case -1: {
                                int requestCode = Radio145114.this.pendingCategory;
                                ActivityCompat.requestPermissions(Radio145114.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                                break;
                            }
                            default: {
                                Radio145114.this.pendingCategory = -1;
                                Radio145114.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio145114.this.pendingCategory = -1;
                        Radio145114.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, category);
            }
        } else {
            switch (category) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingCategory = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers a dialog dismissed without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingCategory = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shows a confirm dialog whose OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Any other button or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int category, int trackIndex) {
        this.pendingCategory = category;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        Radio145114.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio145114.this.pendingCategory = -1;
                        Radio145114.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio145114.this.pendingCategory = -1;
                Radio145114.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives a fetch's result. The task and pending item are cleared at once; the dialog work is
     * posted to the handler so it runs on the activity's thread. There the progress dialog is
     * removed, the dialog fields are rebuilt with artist, album and year blank and the scroll at
     * the top, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Radio145114.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // With stream info, the song title goes two line separators below the item
                    // title, for example "Station", a blank line, then "Song". The info text has
                    // five lines: online or offline (status 0 gives offline), current and unique
                    // listeners, peak, maximum, and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio145114.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            Radio145114.this.trackInfoTitle = item.title;
                        }
                        Radio145114.this.trackInfoShoutcast = Radio145114.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio145114.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + Radio145114.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Radio145114.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Radio145114.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        Radio145114.this.trackInfoTitle = item.title;
                        Radio145114.this.trackInfoShoutcast = "";
                    }
                    Radio145114.this.trackInfoArtist = "";
                    Radio145114.this.trackInfoAlbum = "";
                    Radio145114.this.trackInfoYear = "";
                    Radio145114.this.trackInfoDescription = item.description;
                    Radio145114.this.trackInfoScrollY = 0;
                    Radio145114.this.showingTrackInfo = true;
                    Radio145114.this.showDialog(2);
                    Radio145114.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio145114.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio145114.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio145114.this.metadataTask != null) {
                            Radio145114.this.metadataTask.cancel(true);
                            Radio145114.this.metadataTask = null;
                            Radio145114.this.pendingItem = null;
                            Radio145114.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog fills itself only while showingTrackInfo is set. Each section is
            // GONE when its text is null or empty.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                // Posted, so the saved scroll offset is applied on a later pass
                                // after the new text has been set.
                                scrollView.scrollTo(0, Radio145114.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams use MetadataFetchTask unless their URI equals lastBadHtml, in which
            // case empty info is shown at once. Other tracks use AssetInfoTask for bundled assets
            // and StreamInfoTask otherwise, both reporting to a Radio145114$16 listener.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!this.isNewMetadata(item.uri)) {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        this.pendingItem = item;
                        MetadataFetchTask.DownloadListener listener = new Radio145114$15(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener listener = new Radio145114$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.metadataTask = assetTask;
                        try {
                            String assetFile = item.uri;
                            // Example: folder "Radio145114/radio_playlist_29" and uri "intro.mp3"
                            // open "Radio145114/radio_playlist_29/intro.mp3"; a null or empty
                            // folder opens the uri as given.
                            String audioDirectory = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = audioDirectory != null && !"".equals(audioDirectory) ? audioDirectory + "/" + assetFile : assetFile;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened still shows the dialog, with the
                            // item's own title and description only.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Radio145114.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, the progress dialog is removed on a later pass of the
                // handler rather than inside this prepare call.
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio145114.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingCategory != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingCategory, this.pendingTrackIndex);
                }
            } else {
                this.pendingCategory = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having phone
        // service.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == 0) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * category here is a ringtone type (1, 2 or 4). Checks run in order: external storage mounted,
     * playlist present, valid index with an item, not a live stream, and phone service for type 1,
     * each failure showing a toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int category) {
        if (!Radio145114.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(category)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem trackItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                trackItem = this.playlist.getItem(trackIndex);
            }
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(category)), Toast.LENGTH_LONG).show();
                } else if (!this.hasPhoneService() && category == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", category);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any other value throws, for example 3, which is why callers turn category 3 into type 4
     * first.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a remote
     * item then gets a space and its URI appended. An item without a title falls back to its URI;
     * with neither, or a null item, the result is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String titleWithInfo = title + " (";
                    if (haveArtist) {
                        titleWithInfo = titleWithInfo + artist;
                        if (haveAlbum) {
                            titleWithInfo = titleWithInfo + ", " + album;
                        }
                        if (haveYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (haveAlbum) {
                        titleWithInfo = titleWithInfo + album;
                        if (haveYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (haveYear) {
                        titleWithInfo = titleWithInfo + year;
                    }
                    title = titleWithInfo + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentTrackIndex = 0;
                if (this.playlist != null) {
                    currentTrackIndex = this.playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                Radio145114.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145114");
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * With the menu item present its action view becomes an indeterminate progress bar; without
     * it, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is read from the service only
     * while trackTitleView is null, which is after onStop or playTrack. Any pending
     * progressUpdater is removed before one is posted, so only one once-a-second chain runs.
     */
    private void updateNowPlayingUi() {
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            return;
        }
        if (this.audioService.isActive()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                this.setTimeText(TimeFormatter.format(position));
            } else {
                this.setTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.removeCallbacks(this.progressUpdater);
                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED leads
     * on to expandPlaylist; maxAgeMillis is passed through as given.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.action.LOAD", null, this, Radio145114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145114_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCachedPlaylist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.action.SAVE", null, this, Radio145114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145114_playlist.json");
        Radio145114_PlaylistManager.setCachedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this playlist. Play and pause are
        // mutually exclusive; the hidden button is GONE.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The label is looked up on first use.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the label is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the
     * service maps the name to a file whose existence is checked.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist already matches ours, only the state is copied.
                // Otherwise a different playlist leaves the service untouched, and for the same
                // playlist the track is located: the service's current index when it still points
                // at the playing item, else a search of newList by item and then by URI.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int match = servicePlaylist.getCurrentIndex();
                    if (match == -1 || !AudioItem.areSame(servicePlaylist.getItem(match), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            match = newList.indexOf(currentItem);
                            if (match == -1) {
                                match = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            match = -1;
                        }
                    }
                    if (newList.isValidIndex(match)) {
                        newList.setCurrentIndex(match);
                    }
                }
                // The new list takes over the service's player state before the service is given
                // it.
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the cached playlist, reset
     * repeat to OFF, keep the shuffle mode, sync with the service and redraw; only LOADED saves it
     * again, and only EXPANDED stops the spinner. NOT_LOADED starts an expand.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it has no playlist or already holds this one; a
                // service on another playlist keeps it.
                boolean playerNeedsUpdate = true;
                if (Radio145114.this.audioService == null || Radio145114.this.audioService.getPlaylist() != null && !Radio145114.this.audioService.getPlaylist().isSamePlaylist(Radio145114.this.playlist)) {
                    playerNeedsUpdate = false;
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // Read before this.playlist is replaced, so the previous playlist's shuffle mode
                // carries over to the new one.
                Playlist.ShuffleMode newShuffleMode = Radio145114.this.getShuffleMode();
                Playlist newList = Radio145114_PlaylistManager.getCachedPlaylist();
                if (newList != null) {
                    Radio145114.this.playlist = newList;
                    Radio145114.this.playlist.repeatMode = oldRepeatMode;
                    Radio145114.this.playlist.shuffleMode = newShuffleMode;
                    Radio145114.this.syncServicePlaylist(Radio145114.this.playlist);
                    Radio145114.this.refreshPlaylistView();
                    Radio145114.this.savePlaylist();
                    if (playerNeedsUpdate) {
                        Radio145114.this.audioService.setPlaylist(Radio145114.this.playlist);
                        Radio145114.this.audioService.playerType = 3;
                    }
                    Radio145114.this.updateNowPlayingUi();
                    // As in onServiceConnected, a service paused on this playlist stops the
                    // blinker.
                    if (Radio145114.this.audioService != null && Radio145114.this.isPlayingThisPlaylist() && Radio145114.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio145114.this.blinker != null) {
                            Radio145114.this.blinker.stop();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio145114.this.expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerNeedsUpdate = true;
                if (Radio145114.this.audioService == null || Radio145114.this.audioService.getPlaylist() != null && !Radio145114.this.audioService.getPlaylist().isSamePlaylist(Radio145114.this.playlist)) {
                    playerNeedsUpdate = false;
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = Radio145114.this.getShuffleMode();
                Playlist newList = Radio145114_PlaylistManager.getCachedPlaylist();
                if (newList != null) {
                    Radio145114.this.playlist = newList;
                    Radio145114.this.playlist.repeatMode = oldRepeatMode;
                    Radio145114.this.playlist.shuffleMode = newShuffleMode;
                    Radio145114.this.syncServicePlaylist(Radio145114.this.playlist);
                    Radio145114.this.refreshPlaylistView();
                    if (playerNeedsUpdate) {
                        Radio145114.this.audioService.setPlaylist(Radio145114.this.playlist);
                        Radio145114.this.audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner always ends on
                // EXPANDED.
                Radio145114.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (value != null) {
                    CacheState status = CacheState.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio145114.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread: cached
     * flags are cleared or restored, queued auto-downloads started and the current track's status
     * set. The activity field must be set before execute. It returns a Boolean, and onPostExecute
     * redraws the list only when something changed and the task was not cancelled; onStop cancels
     * it.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio145114 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // With the service on another playlist, the current item is AudioItem.empty(),
                    // and useServicePlaylist also gates the current-track step below.
                    boolean useServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = useServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem listItem = this.activity.playlist.getItem(i);
                        if (listItem == null) continue;
                        String url = listItem.uri;
                        boolean isCurrent = listItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A flagged entry whose file is gone, or any flagged entry while
                            // caching is off, loses its flag. A DOWNLOADED entry without the flag
                            // gets it back when the file exists and caching is on, and is reset to
                            // NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(keepCache && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setFlag(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setFlag(url, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading only with auto-download on and for
                            // downloadable, non-live tracks.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(listItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!useServicePlaylist || !isCurrent)) {
                                // A PLAYING or STREAMING mark left on any track other than the
                                // service's current one becomes STOPPED.
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state it is left as it
                        // is and does not count as a change.
                        if (useServicePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only the cached-flag reconciliation runs.
                    int trackCount = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem listItem = this.activity.playlist.getItem(i);
                        if (listItem == null) continue;
                        String url = listItem.uri;
                        if (!this.activity.audioCacheService.hasItem(url)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            if (keepCache && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (keepCache && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setFlag(url, true);
                            } else {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updated;
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is unknown or holds another playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio145114.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and a blinking time at 0:00 under the
                    // now-playing title.
                    case Preparing: {
                        if (Radio145114.this.audioService != null) {
                            Radio145114.this.setTrackTitle(Radio145114.this.audioService.getNowPlayingText());
                        }
                        Radio145114.this.updatePlayPauseButtons(true);
                        if (Radio145114.this.blinker != null && Radio145114.this.currentTimeView != null) {
                            Radio145114.this.blinker.start();
                            Radio145114.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio145114.this.seekBar != null) {
                            Radio145114.this.seekBar.setProgress(0);
                        }
                        Radio145114.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up here on demand; the title is blanked unless it
                        // is null or already the no_track text.
                        if (Radio145114.this.seekBar == null) {
                            Radio145114.this.seekBar = (SeekBar)Radio145114.this.findViewById(R.id.seekbar);
                        }
                        if (Radio145114.this.seekBar != null) {
                            Radio145114.this.seekBar.setProgress(0);
                        }
                        Radio145114.this.setTimeText("0:00");
                        Radio145114.this.updatePlayPauseButtons(false);
                        if (Radio145114.this.blinker != null && Radio145114.this.currentTimeView != null) {
                            Radio145114.this.blinker.start();
                            Radio145114.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio145114.this.statusText == null || Radio145114.this.statusText.equals(Radio145114.this.getString(R.string.no_track))) break;
                        Radio145114.this.setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        // updateNowPlayingUi also starts the once-a-second progress chain.
                        Radio145114.this.updateNowPlayingUi();
                        Radio145114.this.updatePlayPauseButtons(true);
                        if (Radio145114.this.blinker != null && Radio145114.this.currentTimeView != null) {
                            Radio145114.this.blinker.start();
                            Radio145114.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and stops the blinker.
                        Radio145114.this.updatePlayPauseButtons(false);
                        if (Radio145114.this.blinker != null) {
                            Radio145114.this.blinker.stop();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list, so rows that show play state follow the
                // service.
                RecyclerView.Adapter adapter = Radio145114.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio145114.this.seekBar != null) {
                    // A missing position counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    Radio145114.this.seekBar.setProgress(seekPos);
                    Radio145114.this.setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    Radio145114.this.setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // Example: an empty or missing text shows no_track; "Song" arriving while the
                // service is Stopped, with the title showing anything other than null or no_track,
                // is replaced by an empty title.
                if (text != null && text.length() != 0) {
                    if (Radio145114.this.audioService != null && Radio145114.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio145114.this.statusText != null && !Radio145114.this.statusText.equals(Radio145114.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio145114.this.getString(R.string.no_track);
                }
                Radio145114.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing one changes
                // nothing.
                String err = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (err != null) {
                    Radio145114.this.setTrackTitle(err);
                }
            }
        }
    }

}
