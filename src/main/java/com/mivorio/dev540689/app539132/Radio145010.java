package com.mivorio.dev540689.app539132;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Screen controller for one radio playlist. It is its own click listener for the control buttons
 * and its own item-click and context-menu listener for PlaylistAdapter, so row taps come back
 * through onItemClick and row menus through onCreateContextMenu. Most state lives in fields shared
 * between the lifecycle methods, the two service connections and the three receivers, so the order
 * in which those run matters for every field below.
 */
public class Radio145010 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * One helper shared by every instance of this class; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    /**
     * Starts at -1 and is filled from AppConfig in onCreate; it names the app in share text when
     * neither the service nor the playlist offers anything to share.
     */
    int stationId = -1;
    /**
     * -1 means no ringtone request is pending. It is set together with pendingTrackIndex and
     * cleared together with it when the flow ends.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row whose sound is being set. onRequestPermissionsResult and onActivityResult read
     * it to resume the flow after the system returns control, so it must stay set across those
     * screens.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text written to the track title. It is saved under StatusText, restored in onCreate
     * before the service connects, and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created lazily by showToast and then reused, with only its text changed for each new
     * message.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time text; applyToolbarTheme overwrites it from
     * the toolbar theme or from the swatch text colour.
     */
    private int accentColor = -536870913;
    /**
     * Derived from the accent and the toolbar theme's text colour in applyToolbarTheme.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Controls-bar background, set only when onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Taken from the binder in audioConnection. It is null until the first connection and again
     * after onDestroy, so callers check it, directly or through isPlaybackActive, before sending
     * intents to it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested records that bindService was
     * called, so onStart doesn't bind twice while a connection is pending and onStop still unbinds
     * a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    /**
     * Row-menu switches read by onCreateContextMenu and onContextItemSelected; the ringtone,
     * notification and alarm entries start off and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Views cached on first lookup by the setters below; onStop nulls titleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flipped on every BlinkTimer tick so the time text alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; track-info
     * results are routed through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog from the
     * track fields.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is reset to 0 for each new result, written to
     * the bundle while the dialog shows, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackXxx strings are the contents of dialog 2; for artist, album, year, shoutcast and
     * description an empty or null value hides that section's heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is under way; it is saved as
     * GettingTrackInfo, and on restore it makes onCreate pass a maximum age of 0 to the playlist
     * load.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track-info dialog; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status lookup ended with one of the error codes the fetch
     * listener records; hasNewHtml compares against it so that stream skips the lookup next time.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and track-file arrays call for PlaylistManager expansion; it
     * decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. The first moment that has
     * both a playlist and a bound service may play track 0 and then clears it.
     */
    private boolean initialLoad;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first sees both a playlist
     * and a service.
     */
    private int autoPlayIndex = -1;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; replaced wholesale by the service's instance when both are the
     * same playlist, and by PlaylistManager's playlist on LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * Refresh action from the current options menu, or null when the menu has not been built or
     * was built without it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
     * starts the spinner once the item is found. Saved in the bundle so a rotation keeps the
     * request.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set from the expandable state in
     * onCreate and restored from the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be up; OK and cancel on that dialog clear it, and it is
     * saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Connection for the audio service bound in onStart or playTrack. On connect it shares one
     * playlist object with the service when possible, or hands over the local one, and then
     * applies any pending auto-play or initial-load start.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance comes from the binder's serviceReference; the null checks that
            // follow allow for a null result.
            Radio145010.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Radio145010.this.serviceBound = true;
            // Refreshes title, time and buttons at once rather than waiting for the next state
            // broadcast from the service.
            Radio145010.this.updatePlaybackState();
            // A service already paused on this playlist gets the blinking time text, matching what
            // a Paused broadcast would do.
            if(Radio145010.this.audioService != null && Radio145010.this.isPlaybackActive() && Radio145010.this.audioService.getState() == AudioService.PlayerState.Paused)
            {
                Radio145010.this.startBlinking();
            }

            // Without a local playlist there is nothing to reconcile yet; the PlaylistManager
            // receiver does the handover when a playlist arrives.
            if(Radio145010.this.playlist != null && Radio145010.this.audioService != null)
            {
                Playlist servicePlaylist = Radio145010.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance so the current index and player state are shared, instead
                    // of overwriting the service's copy.
                    if(Radio145010.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Radio145010.this.playlist = servicePlaylist;
                        Radio145010.this.audioService.playerType = 3;
                        Radio145010.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio145010.this.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by the local one, with auto
                    // start switched off; nothing starts playing here.
                    Radio145010.this.audioService.setPlaylist(Radio145010.this.playlist);
                    Radio145010.this.audioService.playerType = 3;
                    Radio145010.this.audioService.setAutoStart(false);
                }

                // As in the adapter refresh, playback starts only when the service is stopped, or
                // paused on another playlist.
                boolean canStart = Radio145010.this.audioService.isStopped() || Radio145010.this.audioService.isPaused() && !Radio145010.this.isPlaybackActive();
                // An explicit AutoPlayTrack wins over the initial-load default of track 0. Both
                // flags are cleared whether or not playback started, so a later reconnect does not
                // start again. Example: AutoPlayTrack 4 with a stopped service plays row 4; with
                // the service playing another playlist, canStart is false, nothing plays, and the
                // index is still dropped.
                if(Radio145010.this.autoPlayIndex >= 0)
                {
                    if(canStart)
                    {
                        Radio145010.this.playTrack(Radio145010.this.autoPlayIndex);
                    }
                    Radio145010.this.autoPlayIndex = -1;
                    Radio145010.this.initialLoad = false;
                    return;
                }

                // A fresh launch without an auto-play extra starts the first row under the same
                // canStart rule, then clears initialLoad.
                if(Radio145010.this.initialLoad)
                {
                    if(canStart)
                    {
                        Radio145010.this.playTrack(0);
                    }
                    Radio145010.this.initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            Radio145010.this.serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service; on connect it selects audio_cache.dat and merges
     * this screen's Radio145010_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Radio145010.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Radio145010.this.cacheBound = true;
            Radio145010.this.cacheService.selectCache("audio_cache.dat");
            Radio145010.this.cacheService.loadAndMerge("Radio145010_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Radio145010.this.cacheBound = false;
            Radio145010.this.metadataLoader = null;
        }
    };
    /**
     * Each tick alternates the time text's visibility; startBlinking and stopBlinking start and
     * stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(Radio145010.this.timeView != null)
            {
                // Visibility is set from the current flag and the flag is then flipped; starting
                // from false, ticks give hidden, shown, hidden and so on.
                if(Radio145010.this.blinkVisible)
                {
                    Radio145010.this.timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Radio145010.this.timeView.setVisibility(View.INVISIBLE);
                }

                Radio145010.this.blinkVisible = !Radio145010.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays, writing it to the seek bar when one
     * is known and always to the time text, then re-posting itself on that same view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(Radio145010.this.audioService != null)
            {
                int position;
                if(Radio145010.this.seekBar != null)
                {
                    position = Radio145010.this.audioService.getPosition();
                    // A position of -1 shows as 0:00.
                    if(position != -1)
                    {
                        Radio145010.this.seekBar.setProgress(position);
                        Radio145010.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio145010.this.seekBar.setProgress(position);
                        Radio145010.this.setTimeText("0:00");
                    }

                    if(Radio145010.this.audioService.isPlaying())
                    {
                        // Removing before re-posting leaves at most one pending copy, even when
                        // updatePlaybackState has posted another one.
                        Radio145010.this.seekBar.removeCallbacks(Radio145010.this.progressUpdater);
                        Radio145010.this.seekBar.postDelayed(Radio145010.this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the loop re-posts
                    // itself on timeView instead.
                    position = Radio145010.this.audioService.getPosition();
                    if(position != -1)
                    {
                        Radio145010.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio145010.this.setTimeText("0:00");
                    }

                    if(Radio145010.this.audioService.isPlaying())
                    {
                        Radio145010.this.timeView.removeCallbacks(Radio145010.this.progressUpdater);
                        Radio145010.this.timeView.postDelayed(Radio145010.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio145010_activity_title);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved track-info and menu state, then either
     * starts a PlaylistManager load for expandable playlists or builds the playlist at once from
     * resource arrays. Binding to the audio service is left to onStart, so the playlist may exist
     * before any service does.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio145010_activity_title);
        // The radio controls layout goes into the ViewStub before the buttons are looked up;
        // setInflatedId(-1) keeps the inflated layout's own id, and a null inflate result hides
        // the stub.
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if(controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener; onClick dispatches on the view id.
        if(this.playButton == null)
        {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null)
        {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if(this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the station id has not been read yet; any other value is kept.
        if(stationId == -1)
        {
            stationId = AppConfig.getStationId(this);
        }

        boolean gettingTrackInfo = false;
        // Restoring: each key must match the one written in onSaveInstanceState, including the
        // LastBad7Html and GettingTrackInfo spellings.
        if(savedState != null)
        {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was cut off by recreation; this
            // changes the maximum age passed to loadPlaylist below.
            gettingTrackInfo = this.trackInfoItem != null;
            this.trackTitle = savedState.getString("TrackInfoTitle");
            this.trackAlbum = savedState.getString("TrackInfoAlbum");
            this.trackArtist = savedState.getString("TrackInfoArtist");
            this.trackYear = savedState.getString("TrackInfoYear");
            this.trackShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // The restored title is shown before the service connects.
            if(this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            // AutoPlayTrack counts only on a fresh launch; after recreation -1 disables auto-play
            // so the track is not restarted.
            this.autoPlayIndex = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification or recreating the activity must not start track 0 again.
        this.initialLoad = savedState == null && !fromNotification;
        // When PlaylistManager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if(!Radio145010_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145010_track_types, R.array.Radio145010_track_files);
            if(this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // Passes DAY_IN_MILLIS as the maximum age normally, but 0 when track info was
                // showing or being fetched before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable playlists are built right away from the file, title, description
                // and type arrays, with the current shuffle mode, repeat off and the class name as
                // id, and shown without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145010/radio_playlist_7";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio145010_track_files, R.array.Radio145010_track_titles, R.array.Radio145010_track_descriptions, R.array.Radio145010_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.playlistId = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // While a manager job is already running, a fresh launch still works out the
            // expandable flag so the refresh item appears in the menu.
            if(savedState == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145010_track_types, R.array.Radio145010_track_files);
            }

            // An expansion in progress shows the refresh spinner; before the menu exists this only
            // sets progressPending.
            if(Radio145010_PlaylistManager.isExpanding(this))
            {
                this.startRefreshProgress();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for the theme's primary colour instead of a swatch colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * color -1 takes the toolbar theme's primary colour as the accent; any other value is used
     * directly. With -1 and no toolbar theme attribute the previous accent is kept. The accent
     * tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces
     * its colour, and colours the title and time text.
     */
    private void applyToolbarTheme(int color)
    {
        if(color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            this.accentColor = color;
        }

        this.toolbarTextColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
        {
            this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        ImageView imageView = this.findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = this.findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        imageView = this.findViewById(R.id.stop);
        if(imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A background of -1 leaves the controls bar as it is; the text colour is passed to
     * applyToolbarTheme, so a text colour of -1 falls back to the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if(backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    private static String eventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Binds the audio service once per start with a START intent carrying the player type,
     * registers the three local receivers when they are not already registered, and refreshes the
     * controls from any service still referenced from an earlier connection.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        IntentFilter filter;
        // bindRequested blocks a second bind while the first is still connecting.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent;
            (startIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", (Uri)null, this, AudioService.class)).putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Audio service events: state, now-playing text, position, track change and error.
            filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Ringtone service results: success and error.
            filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // PlaylistManager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Uses whatever audioService is left from an earlier connection; onServiceConnected calls
        // it again once the new connection is up.
        this.updatePlaybackState();
    }

    /**
     * On return from the stopped state, an expandable playlist whose cache is EXPANDED is expanded
     * again and one that is SAVED is loaded with a one-day maximum age; other cache states change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistExpandable)
        {
            AdManager.refresh();
            CacheState status = Radio145010_PlaylistManager.getStatus(this);
            if(status == CacheState.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(status == CacheState.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onPause()
    {
        super.onPause();
        // Writes the list position and the playlist state to the activity's own preferences.
        this.savePlaylistState();
        this.retaining = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds the service, unregisters all three receivers, and
     * stops the spinner, blinking and position polling.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio145010_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Checking bindRequested as well releases a bind that has not connected yet.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling these makes setTrackTitle and resetProgress look the views up again; a null
        // titleView also lets updatePlaybackState rewrite the title from the service.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        // Blinking and the position updates start again from onServiceConnected on return.
        this.stopBlinking();
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running track-info fetch and drops the item and service references before the
        // superclass teardown.
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * GettingTrackInfo is written only while a fetch is pending, so its absence restores as null.
     * The scroll offset is read from the live dialog only while it shows; otherwise the key is
     * left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the four resource arrays and save it to
     * Radio145010_playlist.json afterwards. A playlist carrying the folder, modes and id, built
     * without addTracks, is handed over first through setCurrentPlaylist; the PLAYLIST_EXPANDED
     * broadcast later brings the result to PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio145010_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145010/radio_playlist_7";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        Radio145010_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145010_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145010_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145010_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145010_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145010_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop stops
        // it.
        this.startRefreshProgress();
    }

    /**
     * Installs the adapter on first use or gives the existing one the new playlist, restores the
     * saved scroll position, and, when the service is already bound, consumes a pending auto-play
     * index or initial-load start.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio145010));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean hasMatch;
                if (this.autoPlayIndex >= 0) {
                    hasMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Same start rule as in onServiceConnected: a stopped service, or one paused
                    // on a different playlist. Example: the service paused on this playlist keeps
                    // its pause, and the index is still cleared.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !hasMatch) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                    this.initialLoad = false;
                } else if (this.initialLoad) {
                    hasMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !hasMatch) {
                        this.playTrack(0);
                    }

                    this.initialLoad = false;
                }
            }

        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row plays and a Play event is logged.
        if(position >= 0)
        {
            this.playTrack(position);
            eventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145010");
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that position and the
     * service is connected, hands the playlist to the service and sends a play intent with the
     * track index. When serviceBound is false the same intent is also used to bind; otherwise the
     * controls are refreshed at once.
     */
    private void playTrack(int position)
    {
        if(this.playlist != null)
        {
            // The cursor moves even if nothing plays, so the prev and next buttons then work from
            // this row.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }
        else
        {
            item = null;
        }

        if(item != null)
        {
            if(this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                this.startService(intent);
                // A null titleView makes the next updatePlaybackState look the view up and take
                // the service's now-playing text.
                this.titleView = null;
                if(!this.serviceBound)
                {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.updatePlaybackState();
                }
            }

        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Preferences file that holds the saved repeat and shuffle choices.
        return this.getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE, and shows message when it is non-empty; null keeps it silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            this.showToast(message);
        }

    }

    /**
     * Sets the shuffle mode on the local playlist and separately on the service's playlist, since
     * those can be different objects, then stores the enum name under PLAYLIST_MODE and shows the
     * message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if(this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            this.showToast(message);
        }

    }

    /**
     * Takes the mode from the local playlist, else from the service, else SEQUENTIAL; the
     * PLAYLIST_MODE value written by setPlaylistMode is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if(mode == null)
        {
            if(this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row savePlaylistState stored under listIndex in the activity's own
     * preferences, or to row 0 when nothing was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, plus the playlist's player-state name and current index. Example: rows 3 to 9
     * fully on screen store listIndex 3.
     */
    private void savePlaylistState()
    {
        if(this.layoutManager != null)
        {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;
            if(firstVisible != -1)
            {
                listIndex = firstVisible;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Share stays when shareMenuEnabled is set; refresh stays only when refreshNeeded. A spinner
     * asked for before the menu existed starts now that refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending)
            {
                this.startRefreshProgress();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // Handled items return true; anything else goes on to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView return to it once the
                // expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145010");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                // Repeat items count as handled only when a playlist exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text, plus the current item's uri
                // when that item is remote, while the service is active; else the local current
                // row; else the app name. Example: now-playing "Live" with a remote item gives
                // listening_to("Live") followed by a space and the uri.
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never put into the share text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appName = AppConfig.getAppName(this, this.stationId);
                    shareText = this.getString(R.string.listening_to, new Object[]{appName});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                // Shuffle items apply the mode but leave handled false, so the superclass also
                // receives them.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.stop:
                // Stop is forwarded to the service only when one is bound, but the item is
                // reported handled either way.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);

    }

    /**
     * True when a service is bound and holds the same playlist as this screen; the service
     * receiver, updatePlaybackState and the prev/next routing use it so another screen's playback
     * doesn't show here.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a row's menu: the group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back. Track info appears only when the row's item exists,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position; -1 goes straight to the superclass.
        int position = menuItem.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the fetch.
        if(groupId == 6)
        {
            if(this.playlist != null)
            {
                AudioItem item = this.playlist.getItem(position);
                if(item != null)
                {
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent = null;
        boolean changed = false;
        switch(groupId)
        {
            // Groups 1 to 3 set a sound. When system settings can be written the flow goes
            // straight to the storage-permission step; otherwise it asks for write-settings access
            // first and resumes in onActivityResult. The group number doubles as the request code.
            case 1:
                if(this.ringtoneEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(1, position);
                        break;
                    }

                    this.requestWriteSettings(1, position);
                }
                break;
            case 2:
                if(this.notificationEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(2, position);
                        break;
                    }

                    this.requestWriteSettings(2, position);
                }
                break;
            case 3:
                if(this.alarmEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(3, position);
                        break;
                    }

                    this.requestWriteSettings(3, position);
                }
                break;
            case 4:
                // Shares a row's text built by buildNowPlayingText, falling back to the app name;
                // missing playlist or item gives an error toast instead.
                if(this.shareEnabled)
                {
                    if(this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if(item != null)
                        {
                            String shareText = this.buildNowPlayingText(item);
                            if(shareText.length() == 0)
                            {
                                String appName = AppConfig.getAppName(this, this.stationId);
                                shareText = this.getString(R.string.listening_to, new Object[]{appName});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-live row: builds a play PendingIntent
            // carrying track index, player type, playlist id, manager prefix, title and a pending
            // load of the saved playlist, and gives it to the bound cache service or, when
            // unbound, to a DOWNLOAD start intent.
            case 11:
                if(this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes, keeping the play
                        // and load intents apart.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145010_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio145010_PlaylistManager.createLoadIntent(this, "Radio145010_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null)
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            eventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145010");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a downloadable, non-live row, through the bound cache service or a
            // DOWNLOAD intent with autoplay off.
            case 12:
                if(this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if(this.cacheService != null)
                        {
                            this.cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if(this.playlist != null && this.cacheService != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if(item != null)
                    {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
                this.playTrack(position);
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145010");
                break;
            case 15:
                this.playTrack(position);
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145010");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Sets the row's cache size record to 0, stopping playback first when the row is
                // the service's current track on this playlist; the list is redrawn only when
                // something changed.
                if(this.audioService != null && this.playlist != null)
                {
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if(this.cacheService != null)
                        {
                            this.cacheService.setSize(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if(this.cacheService != null)
                    {
                        this.cacheService.setSize(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if(changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file through the bound cache service or a DELETE start
                // intent.
                if(this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if(item != null)
                    {
                        if(this.cacheService != null)
                        {
                            this.cacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group matched above reports the item as handled, even when its checks did nothing.
        return true;
    }

    /**
     * Records the pending request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE
     * is granted, shows a rationale dialog first, or asks the system directly. The system answer
     * reaches onRequestPermissionsResult under the same code: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; only
                        // OK continues to the system prompt, using the stored request code, and
                        // any other answer ends the flow.
                        switch(which)
                        {
                            case -2:
                                Radio145010.this.permissionRequestCode = -1;
                                Radio145010.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio145010.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio145010.this.permissionRequestCode);
                                break;
                            default:
                                Radio145010.this.permissionRequestCode = -1;
                                Radio145010.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio145010.this.permissionRequestCode = -1;
                        Radio145010.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held: the sound is set now and the pending pair cleared.
        switch(requestCode)
        {
            case 1:
                this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by which; a back press or
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A denial, or an empty result from an interrupted request, sets nothing; codes other than
        // 1 to 3 go to the superclass. The pending pair is cleared after every result.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then on OK opens the system MANAGE_WRITE_SETTINGS screen for this package
     * with request code 50; onActivityResult resumes at the storage step if access was granted.
     * Cancel, back or outside tap end the flow.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case -2:
                        Radio145010.this.permissionRequestCode = -1;
                        Radio145010.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        Radio145010.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Radio145010.this.permissionRequestCode = -1;
                        Radio145010.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio145010.this.permissionRequestCode = -1;
                Radio145010.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; earlier releases have no per-app grant, so
        // writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives a stream status result. It clears the pending fetch, then on the main thread swaps
     * progress dialog 3 for result dialog 2; removeDialog rather than dismissDialog makes a later
     * showDialog(3) build a fresh progress dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio145010.this.removeDialog(3);
                    Radio145010.this.setTrackInfo(item, info);
                    Radio145010.this.trackInfoScrollY = 0;
                    Radio145010.this.showingTrackInfo = true;
                    Radio145010.this.showDialog(2);
                    Radio145010.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * With real status info, the title becomes the item title, a blank line and the current song,
     * and the shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines.
     * Otherwise only the item title is kept and the status text is empty. Artist, album and year
     * are always blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance takes the
        // plain branch.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0)
            {
                // Example: title "Jazz" and song "Blue" give "Jazz", two platform line separators,
                // then "Blue".
                this.trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
                this.trackTitle = item.title;
            }

            this.trackShoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }

        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    private boolean hasNewHtml(String pageHtml)
    {
        // True for a non-null URI other than lastBadHtml, meaning its status lookup has not just
        // failed.
        return pageHtml != null && !pageHtml.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track-info layout with OK, 3 is an indeterminate progress dialog
     * shown while info is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel on dialog 2 clear showingTrackInfo, so the dialog is not
                // rebuilt after a later recreation.
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio145010.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio145010.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt next time; with no task running, the cancel leaves the fields as they
                // are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio145010.this.trackInfoTask != null) {
                            Radio145010.this.trackInfoTask.cancel(true);
                            Radio145010.this.trackInfoTask = null;
                            Radio145010.this.trackInfoItem = null;
                            Radio145010.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled here each time it shows, one section per track field. Dialog 3 starts the
     * fetch that suits the item: a stream status lookup for live streams, a tag read from the
     * bundled file for assets, or a remote tag fetch otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    if(this.trackTitle != null && this.trackTitle.length() > 0)
                    {
                        titleText.setText(this.trackTitle);
                    }
                    else
                    {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description sections follow one pattern:
                // heading, divider and text show only when the field is non-empty, otherwise all
                // three are GONE.
                if(this.trackArtist != null && this.trackArtist.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackAlbum != null && this.trackAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackYear != null && this.trackYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackDescription != null && this.trackDescription.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Radio145010.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            // A null item closes the progress dialog with an unable_to_get_track_info toast.
            final AudioItem item = this.trackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A stream whose last lookup failed skips the network and shows the dialog
                    // with only its title and description.
                    if(this.hasNewHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        MetadataFetchTask.DownloadListener shoutcastAction = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResolved(ShoutcastInfo info) {
                                Radio145010.this.showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String url, int code) {
                                // A stream without a status page is not asked again.
                                if (code == -3 || code == -1) {
                                    Radio145010.this.lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastAction);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                // Tag result handler: clears the pending fetch, swaps dialog 3 for dialog 2, and
                // falls back to the item's title when the tags give none; null tag fields leave
                // their sections hidden.
                TrackInfoListener metadataAction = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, artist = info != null ? info.artist : null;
                        String album = info != null ? info.album : null, year = info != null ? info.year : null;
                        Radio145010.this.trackInfoTask = null;
                        Radio145010.this.trackInfoItem = null;
                        Radio145010.this.removeDialog(3);
                        Radio145010.this.trackTitle = title != null && title.length() > 0 ? title : item.title;
                        Radio145010.this.trackArtist = artist;
                        Radio145010.this.trackAlbum = album;
                        Radio145010.this.trackYear = year;
                        Radio145010.this.trackShoutcast = "";
                        Radio145010.this.trackDescription = item.description;
                        Radio145010.this.trackInfoScrollY = 0;
                        Radio145010.this.showingTrackInfo = true;
                        Radio145010.this.showDialog(2);
                    }
                };
                // Bundled assets are read from a file descriptor opened on the asset path.
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataAction);
                    this.trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Radio145010/radio_playlist_7";
                        // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with
                        // no folder the uri is used alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws when the asset is missing or stored compressed; the catch
                        // then shows dialog 2 with only the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null)
                        {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio145010.this.removeDialog(3);
                                    Radio145010.this.setTrackInfo(item, null);
                                    Radio145010.this.trackInfoScrollY = 0;
                                    Radio145010.this.showingTrackInfo = true;
                                    Radio145010.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote, non-live items get their tags from a fetch on the item's uri.
                StreamInfoTask fetchTask = new StreamInfoTask(metadataAction);
                this.trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
                return;
            }

            if(this.handler != null)
            {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio145010.this.removeDialog(3);
                        Toast.makeText(Radio145010.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes back from the write-settings screen: granted access continues to the
        // storage-permission step with the saved pair, refusal ends the flow. Every code, 50
        // included, also goes to the superclass.
        if(requestCode == 50)
        {
            if(this.canWriteSettings())
            {
                if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; a missing TelephonyManager counts
     * as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks mounted external storage, a playlist, a valid row and a non-live item, then sends
     * item, folder and type to SetRingtoneService. The ringtone type also needs telephony;
     * notification and alarm sounds don't. Each failed check shows a toast naming the cause.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if(isStorageMounted())
        {
            if(this.playlist != null)
            {
                AudioItem item;
                if(this.playlist.isValidIndex(position))
                {
                    item = this.playlist.getItem(position);
                }
                else
                {
                    item = null;
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static boolean isStorageMounted()
    {
        // Compares with the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a
     * link adds a space and the uri. With no title the uri is used alone. A non-empty result is
     * wrapped in listening_to; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String text;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are joined with ", ". Example: album "B" with no artist
                // or year gives "Song (B)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if(hasArtist)
                    {
                        text = text + artist;
                        if(hasAlbum)
                        {
                            text = text + ", " + album;
                        }
                        if(hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        text = text + album;
                        if(hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        text = text + year;
                    }

                    title = text + ")";
                }

                text = title;
                if(item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }

                result = text;
            }
            else
            {
                // Without a title the uri alone is used, if it is non-empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        return result.length() > 0 ? this.getString(R.string.listening_to, new Object[]{result}) : "";
    }

    /**
     * Routes control clicks by view id. Play, pause and stop go to the service as start-service
     * intents. Prev and next go to the service only while it plays this playlist; otherwise they
     * just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        if(id == R.id.play)
        {
            if(this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                // Plays the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145010");
            }
        }
        else if(id == R.id.pause)
        {
            if(this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            if(this.isPlaybackActive())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            }
            else if(this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(this.isPlaybackActive())
            {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            }
            else if(this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles shuffle and announces the new state in a toast.
            if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step;
            // no playlist counts as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Puts an indeterminate progress view on the refresh item; without the item yet, it only
     * records the request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if(this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }

    }

    /**
     * Restores the refresh icon when the item exists and drops any pending request either way.
     */
    private void stopRefreshProgress()
    {
        if(this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.progressPending = false;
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
    protected void onUserLeaveHint() {
    }

    /**
     * Acts only for a service playing this playlist: sets the title when titleView needs a fresh
     * lookup, writes the time text, starts position polling if playing, and picks play or pause.
     */
    private void updatePlaybackState() {
        if (this.audioService != null && this.isPlaybackActive()) {
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Posted without removing earlier copies; the first run of progressUpdater
                    // removes the duplicates.
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Asks PlaylistManager to load Radio145010_playlist.json no older than maxAgeMillis;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes it call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.action.LOAD", (Uri)null, this, Radio145010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145010_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.action.SAVE", (Uri)null, this, Radio145010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145010_playlist.json");
        Radio145010_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Pause replaces play only while this screen's playlist is playing; when both buttons exist
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && this.isPlaybackActive();

        if(this.playButton == null)
        {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null)
        {
            if(showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null)
        {
            if(showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Empty or null messages show nothing; otherwise the shared Toast gets the new text.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setTimeText(String text)
    {
        if(this.timeView == null)
        {
            this.timeView = this.findViewById(R.id.time_current);
        }

        if(this.timeView != null)
        {
            this.timeView.setText(text);
        }

    }

    /**
     * Every title change goes through here so statusText always matches what the title view was
     * given.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if(this.titleView == null)
        {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if(this.titleView != null)
        {
            this.titleView.setText(text);
        }

    }

    /**
     * True when the cache service is bound and the file it maps fileName to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * Acts only when timeView is known, and leaves the time text visible after stopping the timer.
     */
    private void stopBlinking()
    {
        if(this.blinkTimer != null && this.timeView != null)
        {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar when one can be found and sets the time text to 0:00.
     */
    private void resetProgress()
    {
        if(this.seekBar == null)
        {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    private void startBlinking()
    {
        if(this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if(this.audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service playlist is not this.playlist but is the same playlist as the
                // loaded one, the service's current track is located in loadedPlaylist. A service
                // holding a different playlist makes the method return without handing anything
                // over.
                if(!servicePlaylist.matches((Object)this.playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its row still holds the service's
                    // current item; otherwise the item is looked up in loadedPlaylist by item,
                    // then by uri. Example: service index -1 with current item X found at row 5
                    // selects row 5; not found leaves the loaded playlist's index as it was.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded playlist takes over the service's player state so the list shows the
                // right playing or paused row.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            // A service with no playlist also receives the loaded one.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Background pass that lines each row's cache record up with the disk and the service: it sets
     * or clears the cached flag by whether the file exists, starts queued auto-downloads, and
     * marks the current row PLAYING, STREAMING or PAUSED. onPostExecute redraws the list when any
     * record changed. The radio field must be set before execute, since doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio145010 radio;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list as it is.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.radio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // AudioItem.empty() as the current item means no row counts as current when
                    // the service plays another playlist.
                    AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.radio.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged cached loses the flag when caching is off
                                    // or its file is gone.
                                    if (!(cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.radio.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.cacheService.setFlag(uri, true);
                                    } else {
                                        this.radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows start downloading only when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row is marked from live service state; a
                            // service neither playing nor paused leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags are reconciled, with the
                    // same rules as above.
                    int count = this.radio.playlist.size();

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.radio.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.cacheService.setFlag(uri, true);
                                    } else {
                                        this.radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * update title, time, buttons and blinking, then redraw the rows; position changes update the
     * bar and time; now-playing text changes update the title; errors with a message show it as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio145010.this.isPlaybackActive()) {
                return;
            }

            String text;
            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException for a missing one.
                switch (AudioService.PlayerState.valueOf(text)) {
                    // Preparing shows the new title with the pause button and resets bar and time
                    // to zero.
                    case Preparing:
                        if (Radio145010.this.audioService != null) {
                            Radio145010.this.setTrackTitle(Radio145010.this.audioService.getNowPlayingText());
                        }

                        Radio145010.this.updatePlayPauseButtons(true);
                        Radio145010.this.stopBlinking();
                        if (Radio145010.this.seekBar != null) {
                            Radio145010.this.seekBar.setProgress(0);
                        }

                        Radio145010.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio145010.this.resetProgress();
                        Radio145010.this.updatePlayPauseButtons(false);
                        Radio145010.this.stopBlinking();
                        // The title is blanked on stop unless it already shows no_track.
                        if (Radio145010.this.statusText != null && !Radio145010.this.statusText.equals(Radio145010.this.getString(R.string.no_track))) {
                            Radio145010.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio145010.this.updatePlaybackState();
                        Radio145010.this.updatePlayPauseButtons(true);
                        Radio145010.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        Radio145010.this.updatePlayPauseButtons(false);
                        Radio145010.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio145010.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            int seekPosition;
            // The seek position goes to the bar when one is known and always to the time text.
            if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio145010.this.seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    Radio145010.this.seekBar.setProgress(seekPosition);
                    Radio145010.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    Radio145010.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A new text arriving while the service is stopped becomes "" unless the title
                    // shows no_track; an empty or missing text becomes no_track.
                    if (Radio145010.this.audioService != null && Radio145010.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio145010.this.statusText != null && !Radio145010.this.statusText.equals(Radio145010.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio145010.this.getString(R.string.no_track);
                }

                Radio145010.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows that message as the title.
                text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (text != null) {
                    Radio145010.this.setTrackTitle(text);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Takes the playlist from PlaylistManager's static current playlist when it reports LOADED or
     * EXPANDED. NOT_LOADED starts an expansion, and an ERROR broadcast with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to update the service is decided against the playlist before
                // replacement: only a bound service with no playlist or with this same one is
                // updated, so another screen's playback is left alone.
                if(Radio145010.this.audioService == null || Radio145010.this.audioService.getPlaylist() != null && !Radio145010.this.audioService.getPlaylist().isSamePlaylist(Radio145010.this.playlist))
                {
                    updateService = false;
                }

                // Repeat resets to OFF; shuffle keeps the current mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio145010.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio145010_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    Radio145010.this.playlist = loadedPlaylist;
                    Radio145010.this.playlist.repeatMode = repeatMode;
                    Radio145010.this.playlist.shuffleMode = shuffleMode;
                    Radio145010.this.syncServicePlaylist(Radio145010.this.playlist);
                    Radio145010.this.refreshPlaylistView();
                    // The loaded playlist is written back to the JSON file straight away.
                    Radio145010.this.savePlaylist();
                    if(updateService)
                    {
                        Radio145010.this.audioService.setPlaylist(Radio145010.this.playlist);
                        Radio145010.this.audioService.playerType = 3;
                    }

                    Radio145010.this.updatePlaybackState();
                    // Paused playback on this playlist resumes blinking, as in onServiceConnected.
                    if(Radio145010.this.audioService != null && Radio145010.this.isPlaybackActive() && Radio145010.this.audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        Radio145010.this.startBlinking();
                    }
                }
                return;
            }

            if("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Radio145010.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for LOADED, checked against the playlist before it is replaced.
                if(Radio145010.this.audioService == null || Radio145010.this.audioService.getPlaylist() != null && !Radio145010.this.audioService.getPlaylist().isSamePlaylist(Radio145010.this.playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio145010.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio145010_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    Radio145010.this.playlist = expandedPlaylist;
                    Radio145010.this.playlist.repeatMode = repeatMode;
                    Radio145010.this.playlist.shuffleMode = shuffleMode;
                    Radio145010.this.syncServicePlaylist(Radio145010.this.playlist);
                    Radio145010.this.refreshPlaylistView();
                    if(updateService)
                    {
                        Radio145010.this.audioService.setPlaylist(Radio145010.this.playlist);
                        Radio145010.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                Radio145010.this.stopRefreshProgress();
                return;
            }

            // Only ERROR broadcasts carry a status here; saving and loading errors end quietly,
            // and ERROR_EXPANDING stops the spinner.
            if(!"com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app539132.Radio145010.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    CacheState status = CacheState.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Radio145010.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
