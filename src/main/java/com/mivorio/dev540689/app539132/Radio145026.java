/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, previous and next intents and updating the buttons, track title
 * and elapsed time from its local broadcasts. The playlist is built at once from resource arrays
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio145026_PlaylistManager, which answers through its static current playlist and PLAYLIST_*
 * broadcasts. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so the two must stay paired. Row context menus add track info dialogs,
 * sharing, cache downloads and setting sounds behind permission steps.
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
 * The activity passes itself three times to PlaylistAdapter in refreshAdapter, as context, item
 * click listener and context menu listener. Row taps therefore arrive in onItemClick, and long
 * presses arrive in onCreateContextMenu. The play, pause and stop buttons report to onClick, which
 * tells them apart by view id.
 */
public class Radio145026 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares one helper. It is used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable is true when the playlist goes through the manager service (load, expand,
     * save) instead of being built inline in onCreate. onRestart and onStop consult it.
     * autoLoadPending asks for the first track to be started once the service is bound, and it is
     * cleared after that decision is made.
     */
    private boolean playlistExpandable, autoLoadPending;
    private static boolean firstLaunch = true;
    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * startProgressWhenReady remembers a spinner request made before the refresh menu item
     * existed. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at
     * all. All three except retainingInstance survive recreation through the saved state bundle.
     */
    private boolean retainingInstance, startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Track index requested through the AutoPlayTrack extra, with -1 meaning none. It is honoured
     * once, either in refreshAdapter or in onServiceConnected, and then reset to -1 whether or not
     * playback actually started.
     */
    private int autoPlayIndex = -1;

    private ImageButton playButton, pauseButton, stopButton;
    /**
     * applyToolbarColors overwrites accentColor and tintColor during onCreate, so these initial
     * values matter only if a theme lookup yields nothing. toolbarColor is set only from
     * onToolbarSwatchReady.
     */
    private int toolbarColor, accentColor = -536870913, tintColor = -536870913;
    /**
     * Flipped on every blink tick. When it is true the time text is shown, and when it is false
     * the text is hidden.
     */
    private boolean blinkOn;
    private TextView timeCurrentView, trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Read from PodcastPreferences at each onStart. It is separate from the shuffle mode, which
     * getPlaybackMode takes from the playlist or the service.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Flashes the elapsed-time text while playback is paused. The Paused broadcast and
     * onServiceConnected start the timer. Preparing, Playing, Stopped and onStop stop it and force
     * the view back to VISIBLE, so the text is never left hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                // blinkOn starts false, so the first tick hides the text, the second shows it, the
                // third hides it again, and so on.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBinding covers the window between bindService and onServiceConnected. This lets
     * onStart skip a second bind and lets onStop still unbind a connection that is still pending.
     * cacheBound is maintained only by cacheConnection.
     */
    private boolean serviceBound, serviceBinding, cacheBound;

    /**
     * A single Toast is reused by showToast, so quick repeated shuffle or repeat toggles replace
     * the visible text instead of queueing several toasts.
     */
    private Toast toast = null;

    private View trackInfoView;
    /**
     * True from the moment showTrackInfo fills the fields until the info dialog's OK button or
     * cancel clears it. The flag is saved so that onPrepareDialog and onSaveInstanceState know
     * whether the dialog content is live.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate reads it from AppConfig. It is used only to put the app name into share
     * text when no track text is available.
     */
    int stationId = -1;

    /**
     * Switches for the row context menu. The ringtone, notification and alarm entries start
     * disabled, while the context share entry and the toolbar share item start enabled.
     */
    private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, contextShareEnabled = true, optionsShareEnabled = true;

    /**
     * Created while the activity is constructed, so posted work runs on the main thread. Metadata
     * callbacks use it to show or remove dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is delegated to the shared helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio145026_activity_title); }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the music_controls stub and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Obtained before anything else, because onStart registers all three receivers with this
        // same manager and onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145026_activity_title);

        // The stub is replaced with the radio control layout. Setting the inflated id to
        // View.NO_ID lets the inflated root keep the id from its own layout. If inflation produces
        // nothing, the stub is hidden so it takes no space.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if it is not already known, because updatePlayButtons can
        // also resolve it lazily. Each found button gets this activity as its listener, and
        // onClick dispatches by id.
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

        // There is no null check here, so the layout must provide R.id.recycler. Fixed size is
        // declared because row changes never alter the list's own bounds.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // Records whether a track info fetch was in flight when state was saved. Together with
        // showingTrackInfo, it selects a zero maximum age for the playlist load below.
        boolean resumingTrackInfo = false;
        // Restores the same keys that onSaveInstanceState writes. A non-null GettingTrackInfo item
        // means a metadata fetch was pending, and keeping it in pendingTrackItem lets
        // onPrepareDialog for the progress dialog start the fetch again.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                resumingTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed through setTrackTitle so the view and statusText agree
            // before the service reconnects.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean playingNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh start. After a rotation the bundle is
            // non-null, so autoPlayIndex becomes -1 and the track is not restarted.
            autoPlayIndex = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playingNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track is started automatically only on a fresh launch that did not come from
        // the playback notification.
        autoLoadPending = state == null && !playingNotification;

        // When the manager is idle, this decides how to obtain the playlist. When it is already
        // loading or expanding, its broadcast will deliver the playlist, so only the flags and
        // spinner are set up.
        if (!Radio145026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio145026_track_types, R.array.Radio145026_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day, when no
                // track info dialog is involved. Otherwise 0 is passed as the maximum age of the
                // saved file.
                boolean longTimeout = !showingTrackInfo && !resumingTrackInfo;
                loadPlaylist(longTimeout ? (1000 * 60 * 60 * 24) : 0);
            } else {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays, with assets under the given folder. Repeat is OFF, shuffle
                // comes from getPlaybackMode and the class name serves as the playlist id.
                // refreshAdapter shows the playlist at once, and auto-play waits for the service
                // if it is not bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145026/radio_playlist_23";
                expander = expander.addTracks(this,
                  R.array.Radio145026_track_files, R.array.Radio145026_track_titles,
                  R.array.Radio145026_track_descriptions, R.array.Radio145026_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept. Only a fresh start recomputes whether the
            // playlist is expandable while the manager is busy.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio145026_track_types, R.array.Radio145026_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshSpinner only records the request if the menu has not been built yet, and
            // onCreateOptionsMenu honours it later.
            if (Radio145026_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // lastRotation is recorded here and starts as -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the accent from the toolbar theme instead of using
        // a passed color.
        applyToolbarColors(-1);
    }

    /**
     * With the sentinel -1, the accent becomes the primary color of the themed toolbar context, or
     * keeps its previous value if there is no toolbar theme. Any other value is used directly. The
     * tint is the theme's text color computed against the accent. The play, pause and stop images
     * are tinted with SRC_IN so only their shapes take the accent, and the title and time texts
     * use the same color.
     */
    private void applyToolbarColors(int toolbarBackColor) {
        if (toolbarBackColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = toolbarBackColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        titleView = findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        image = findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the toolbar swatch is known. A real background color repaints the controls
     * container. The title color then becomes the control accent, where -1 again falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout overlay = findViewById(R.id.music_controls);
            if (overlay != null) {
                overlay.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshed on every start, so a change made in another screen takes effect when the user
        // comes back.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds only when neither bound nor binding, so repeated starts do not create duplicate
        // connections. The START action and player type 3 travel with the bind intent, and 3 is
        // the same player type this class sets on the service everywhere else.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null,
            this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop nulls the fields after
        // unregistering, so every start registers exactly once.
        if (audioReceiver == null) {
            // create the filter
            IntentFilter intentFilter =
              new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
              new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
              new IntentFilter("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Returns at once if the service is not connected yet. onServiceConnected calls it again
        // once the binder arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only the expandable playlist needs a refresh when the user returns. EXPANDED status
        // triggers a new expansion, and SAVED triggers a reload accepting a file up to one day
        // old. Other statuses leave the current playlist alone.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            CacheState cacheState = Radio145026_PlaylistManager.readStatus(this);
            if (cacheState == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (cacheState == CacheState.SAVED) {
                long pollTimeout = 1000 * 60 * 60 * 24; // 24 hours, in milliseconds
                loadPlaylist(pollTimeout);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and the player state before the activity can be killed.
        // onPause is the last callback that is reliably reached.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist on every stop unless the manager is already saving or expanding. An
        // expansion saves on its own through SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Radio145026_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets the task's loop see isCancelled and stop early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is still pending. Both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both cached views are dropped. Because trackTitleView is null after a restart,
        // refreshPlaybackUi reloads the now-playing title from the service.
        trackTitleView = null;
        seekBar = null;

        // Both start again from onServiceConnected once onStart has bound again, the blinking
        // only if still paused.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            // Removes the pending one-second progress tick so the update loop stops while the
            // activity is invisible.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clears the spinner and the deferred spinner request, so a restarted activity starts
        // without one.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled before super.onDestroy so that no result is delivered to
        // a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // GettingTrackInfo is written only while a fetch is pending. onCreate then uses its
        // presence to resume the fetch and to pick a zero load age.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is omitted, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Builds an empty playlist shell with the folder, modes and id and publishes it through
        // the manager's static current playlist. It then starts EXPAND with the four resource
        // array ids and the JSON filename. SAVE_AFTER_EXPANDING asks the manager to write the
        // result itself. The finished playlist arrives through the PLAYLIST_EXPANDED broadcast,
        // which also hides the spinner shown here.
        Intent intent = new Intent(
          "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Radio145026_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145026/radio_playlist_23";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();
        Radio145026_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio145026_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio145026_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio145026_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio145026_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
          "Radio145026_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist, so
     * the list keeps its layout manager and item views. It then restores the saved scroll position
     * and settles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
              new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio145026);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
              (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play is decided only once both the playlist and the service exist. If the service
        // is missing, the flags stay set for onServiceConnected. A track starts only when the
        // service is stopped, or paused on a different playlist. For example, a service paused on
        // this same playlist keeps its position and nothing is restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isTheRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                  (audioService.isPaused() && !isTheRightPlaylist)) {
                    // Auto-play a specific track
                    playTrack(autoPlayIndex);
                }
                // The requested index is consumed even when playback did not start, so a later
                // refresh never replays it.
                autoPlayIndex = -1;
            } else if (autoLoadPending) {
                boolean isTheRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                  (audioService.isPaused() && !isTheRightPlaylist)) {
                    // Start the first track
                    playTrack(0);
                }
            } else {
                return;
            }
            autoLoadPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145026");
    }

    /**
     * The local current index is moved first. The adapter's item then acts as a range check, and a
     * null item ends the call. The service receives the playlist and the TRACK_INDEX play intent
     * through startService, so it keeps running beyond the binding. Without a service only the
     * selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // Clearing the view makes refreshPlaybackUi fetch and show the new now-playing title.
            trackTitleView = null;

            // If the connection was lost, the play intent is also used to bind again, and
            // onServiceConnected refreshes the screen. When bound, the screen is refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holds the repeat and shuffle modes, separate from getPreferences,
     * which keeps this activity's list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
          "com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, then persists it under REPEAT_MODE
     * as the enum name, for example "ONE_TRACK". commit writes synchronously. A toast appears only
     * for non-empty text, so the menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
                String value = repeatMode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates both the local playlist and the service's playlist object, which may be the same
     * object after onServiceConnected adopted it. The value is persisted under PLAYLIST_MODE, for
     * example "SHUFFLE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The shuffle mode is taken from the local playlist first, then from the service, and
     * SEQUENTIAL is the default when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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

    /**
     * Scrolls to the index saved by savePlaybackState. The default 0 means a fresh install starts
     * at the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstCompletelyVisibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index. The
     * layout manager reports -1 when no row is completely visible, for example with an empty list,
     * and that is stored as 0 so restoreListPosition gets a valid index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex =
              layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu. The share item is either forced into the toolbar with its
        // icon or removed. The refresh item is kept only when needRefreshAction is set, and its
        // reference is stored so showRefreshSpinner can swap in a progress view. The base class's
        // three-argument variant finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        if (optionsShareEnabled) {
            item = menu.findItem(R.id.share);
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

        // The menu can be built after a load or expansion has already begun, so a spinner request
        // recorded in startProgressWhenReady is applied here once the item exists.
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

    /**
     * Holds the pending sound kind, 1 for ringtone, 2 for notification and 3 for alarm as mapped
     * in setAsSound. The same value is used as the permission request code. The companion field
     * holds the track index, and -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Shows a fixed "no current track" message. It does not look at the playing item.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                  R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // Saves the scroll position and player state first, then asks the manager for a fresh
            // expansion with the spinner shown.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145026");
                consumed = true;
                break;
            }
            // The repeat items count as handled only when a playlist exists. Otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
                    startService(audioIntent);
                }
                consumed = true;
                break;
            }
            // The shuffle cases leave consumed false, so after the mode is applied the item is
            // also passed on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Builds the share text. With an active service, a now-playing title such as "Song"
            // becomes listening_to("Song"), and a remote item's URI is appended after a space.
            // Without an active service, the current playlist item goes through
            // buildListeningText. If the text is still empty, the app name for stationId is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                consumed = true;
                break;
            }
        }
        if (consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the one this
     * activity shows. Receivers and UI refreshes depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
          playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each group id selects an action on the track whose index is the item id. Groups 1 to 3 lead
     * into the permission chain, and the higher groups control downloads and playback. Unknown
     * groups, and item id -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        AudioItem audioItem = null;
        Intent audioIntent;
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Remembers the item and shows the progress dialog. Its onPrepareDialog starts the
            // metadata fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Sound kinds check WRITE_SETTINGS first on API 23 and later, then storage permission,
            // and finally call setAsSound. Kinds 2 and 3 follow the same path with their own
            // codes.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                // Share text for one row comes from buildListeningText, with the app name as
                // fallback. A missing item or playlist shows an error toast instead of opening the
                // chooser.
                shareIntent = null;
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemIndex);
                        if (item1 != null) {
                            String text = buildListeningText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                  AppConfig.getAppName(this, stationId));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // Download and play
                // Only downloadable items that are not live streams are handled. The play intent
                // carries the track index, player type, playlist id, the manager's action prefix,
                // the title and a PendingIntent that reloads the saved playlist file. That play
                // intent is itself wrapped as a PendingIntent and handed to the cache service for
                // playback after the download, either through the bound service or through a
                // DOWNLOAD intent with AUTOPLAY.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Two separate request codes from RequestCodes.nextRequestCode() keep the play and
                        // load PendingIntents distinct. With flags 0, a PendingIntent matching an
                        // existing code and intent is reused with its old extras, so a shared code
                        // could replay a stale track index.
                        int cacheRequestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
                          null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                          Radio145026_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio145026_PlaylistManager.createLoadIntent(this,
                          "Radio145026_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent cachePlayIntent =
                          PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                        if (cachePlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item1.uri, false, true, cachePlayIntent);
                            } else {
                                Intent downloadIntent =
                                  new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", cachePlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145026");
                        } else {
                            Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the file only, without playback, using the same downloadable and non-live
            // checks as the download-and-play case.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                        } else {
                            Intent downloadIntent =
                              new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the selection does nothing.
            case 13: // Stop downloading
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(itemIndex);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track and log a play event.
            case 14: {
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145026");
                break;
            }
            case 15:
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145026");
                break;

            case 16: { // Pause
                // Pausing applies only when the service is playing this playlist and the chosen
                // row is its current track. Otherwise the command is ignored.
                boolean isThisPlaylist =
                  (audioService != null && playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)));
                if (audioService != null && playlist != null && isThisPlaylist) {
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);

                    audioIntent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            // For the current track of this playlist, playback is stopped directly. Either way the
            // cache entry's size is reset to 0 when the cache service is bound. The list is
            // redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;

                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter =
                          recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 17: { // Stop
                // Uses the same current-track test as pause, then sends the stop action.
                boolean isThisPlaylist =
                  (audioService != null && playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)));
                if (audioService != null && playlist != null && isThisPlaylist) {
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);

                    audioIntent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            // Deletes through the bound cache service, or else through a DELETE intent that
            // carries the item URI.
            case 19: { // Delete cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemIndex);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item1.uri);
                        } else {
                            Intent deleteIntent =
                              new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when its guards skipped the
        // action.
        return true;
    }

    /**
     * Records the kind and index first, so the dialog callback and onRequestPermissionsResult can
     * continue later. Without storage permission, either a rationale dialog is shown, whose OK
     * button requests it, or the permission is requested directly with the kind as request code.
     * If permission is already granted, setAsSound runs at once and the pending values are
     * cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE: {
                                  ActivityCompat.requestPermissions(Radio145026.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                  break;
                              }
                              default: {
                                  // Cancel or dismiss clears the pending request, so a later
                                  // permission result cannot apply a stale track index.
                                  pendingPermissionRequest = -1;
                                  pendingPermissionArg = -1;
                                  break;
                              }
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingPermissionRequest = -1;
                          pendingPermissionArg = -1;
                      }
                  });
            } else {
                ActivityCompat.requestPermissions(Radio145026.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
            }
        } else {
            switch (type) {
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * The same listener serves both buttons, and the button id in which tells OK from Cancel. The
     * separate cancel listener covers dismissal by the back key or an outside touch.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(reason)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * Request codes 1 to 3 mirror the sound kinds, and the track index comes from
     * pendingPermissionArg. An empty result array, as for an interrupted request, applies nothing.
     * The pending values are cleared after every result, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Explains why system settings access is needed, then opens the per-app write-settings screen
     * with request code 50. onActivityResult checks the permission again and continues with the
     * storage step.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                          startActivityForResult(intent, 50);
                          break;
                      }
                      default: {
                          pendingPermissionRequest = -1;
                          pendingPermissionArg = -1;
                          break;
                      }
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionArg = -1;
              }
          });
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a runtime special permission only from API 23. Earlier devices grant
        // it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    TrackInfoTask metadataTask;
    /**
     * The track whose info is being fetched. It is set before the fetch and cleared by
     * showTrackInfo, by a cancelled progress dialog and by onDestroy, and it is saved as
     * GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile because it may be written off the main thread. isNewMetadata skips the network
     * fetch for a live stream whose URI equals this value and shows empty info instead.
     */
    volatile String lastBadHtml;
    private MetadataLoader pendingMetadataLoader;

    /**
     * Filled by showTrackInfo and by saved state, and read by onPrepareDialog to populate the info
     * dialog. trackInfoScrollY restores the dialog's scroll offset after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
      trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Finishes a metadata fetch. The task references are cleared immediately and the dialog work
     * is posted to the main-thread handler, because callers may run elsewhere. The progress dialog
     * is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // or null counts as "no stream info".
                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the text becomes the station title, two line
                        // separators, then the song. For example "Station" and "Song" give
                        // "Station\n\nSong" on Unix-like systems. The stream block lists the
                        // online or offline status, the current and unique listeners, the peak,
                        // the maximum and the bitrate, one per line.
                        String sep = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + sep + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
                          sep + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                          sep + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                          sep + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    // The scroll offset is reset to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI, and false when the URI matches lastBadHtml.
     */
    private boolean isNewMetadata(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed through showDialog. Id 2 is the info dialog, whose inflated view is
        // kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is an
        // indeterminate progress dialog.
        Dialog dialog = null;
        switch (id) {
            case 2: { // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int which) {
                          // OK and cancel both clear the flag, so a recreated activity does not
                          // think the dialog is still open.
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(final DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
                break;
            }
            case 3: { // Get track info
                dialog = new ProgressDialog(this);
                ProgressDialog prog = (ProgressDialog) dialog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog, so the next showDialog(3) builds a fresh one. Without a running
                        // task the cancel does nothing further.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
        // onPrepareDialog runs on every showDialog, so the fields are refreshed each time instead
        // of only at creation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Show track info
                // Skips the fill when the dialog is not meant to be showing or its view is gone,
                // for example after a managed dialog is restored without data.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView;
                View headingView, lineView;

                // The title falls back to a "no title" string. Every other section shows its
                // heading, divider and text only when its string is non-empty and is otherwise set
                // to GONE.
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean categoryShown = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        categoryShown = true;
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Only the description section sets categoryShown, so the saved scroll offset is
                // reapplied only when a description is present. The scroll is posted so it runs
                // after layout, when the content height is known.
                if (categoryShown) {
                    final ScrollView scrollView =
                      trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }

            case 3: { // Get track info
                // Picks a fetch method by track type. A live stream with new metadata uses
                // MetadataFetchTask with a Radio145026$15 callback, and a live stream whose URI
                // matches lastBadHtml shows empty info at once. Assets use AssetInfoTask, and
                // other tracks use StreamInfoTask, both with a Radio145026$16 loader.
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String uri = track.uri;
                        if (isNewMetadata(uri)) {
                            pendingTrackItem = track;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio145026$15(this, track));
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{uri});
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = track;
                        TrackInfoListener metadataLoader = new Radio145026$16(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask audioTask = new AssetInfoTask(metadataLoader);
                            metadataTask = audioTask;
                            try {
                                // Asset paths are prefixed with the playlist folder when there is
                                // one. For example, folder "Radio145026/radio_playlist_23" and uri
                                // "a.mp3" give "Radio145026/radio_playlist_23/a.mp3".
                                String file = track.uri;
                                if (playlist != null && playlist.folder != null &&
                                  !"".equals(playlist.folder)) {
                                    file = playlist.folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                audioTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(metadataLoader);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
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
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen. If writing is now allowed and a request is still
        // pending, the chain continues to the storage permission. Otherwise the pending values are
        // cleared. The base class always sees the result as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPhone() {
        // A device counts as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
        // is also treated as a phone.
        TelephonyManager telephonyManager =
          (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
          telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The guards run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and not a ringtone on a device without telephony. Each failure shows a toast
     * naming the sound kind where relevant. On success SetRingtoneService receives the item, the
     * playlist folder for asset lookup and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int kind) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(kind)),
              Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(itemIndex) ?
          playlist.getItem(itemIndex) : null);
        if (item == null) {
            Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(kind)),
              Toast.LENGTH_LONG).show();
        } else if (!isPhone() && kind == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this,
              SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", kind);
            startService(intent);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives, and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text from an item. For example, title "Song", album "A", no artist and year
     * "1999" give "Song (A, 1999)", and a remote item then gets " " and its URI appended. The
     * result is wrapped in listening_to. An empty result is returned unwrapped so callers can
     * substitute the app name.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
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
                text = title;
            } else {
                // Without a title, the URI stands in. With neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id. A null view is ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Hands over the activity's playlist and asks the service to play its current index,
            // or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145026");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local selection moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode, and shows a toast
            // with the new state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode as OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step. Without a playlist the mode is treated as OFF, so the first tap
            // selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                      getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                      getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                      getString(R.string.repeating_all_songs));
                    break;
                }
            }
        }

    }

    /**
     * If the refresh item exists, its action view is replaced by an indeterminate progress layout.
     * Otherwise the request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and also cancels any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the bound service plays this playlist. The title is reloaded only when
     * trackTitleView was cleared, by playTrack or onStop. A position of -1 is shown as "0:00".
     * While playing, the one-second updater is restarted, and removing it first ensures only one
     * loop runs.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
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
            if (audioService.isPlaying() &&
              timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1 * 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Runs once a second while the service is playing and stops rescheduling itself as soon as
     * playback stops. The seek bar is updated too when it is known. Otherwise only the time text
     * is updated and the loop is posted on that view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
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
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age in
     * milliseconds. It answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * an expansion.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent(
          "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.LOAD",
          null, this, Radio145026_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
          "Radio145026_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static slot before SAVE is started, because
     * the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
          "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.SAVE",
          null, this, Radio145026_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
          "Radio145026_playlist.json");
        Radio145026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button is shown only when playing this playlist, and the play button otherwise.
     * The early return keeps exactly one of them visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service already holds a different playlist, one that matches neither this
        // activity's playlist nor the loaded one, the service is left untouched. Otherwise the
        // current track is kept. The service's index is used if its item still matches the playing
        // item. If not, the item is searched in the loaded playlist, first by item and then by
        // URI. For example, index 4 no longer matching while the item now sits at 7 makes 7 the
        // current index. The player state is copied before handing over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                      servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Without a service playlist, the loaded playlist is handed over directly without
                // mapping an index.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist, so events for
     * another screen's playlist leave this one alone. After any state change the list is redrawn
     * so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the title and the pause button early, stops the blink and
                    // resets the position to 0:00 for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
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
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blinking time text. The other states stop it and force the
                    // text visible.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up lazily, because onStop cleared it. After a
                        // stop, the title is blanked unless it already shows the "no track" text.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                          !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string. A real text arriving while the
                // service is stopped and a title other than "no track" is already shown is blanked
                // instead.
                String statusText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                      Radio145026.this.statusText != null &&
                      !Radio145026.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = getString(R.string.no_track);
                }
                setTrackTitle(statusText);
            } else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded playlists replace the activity's
     * playlist, are synced to the service and shown. A missing saved file leads to an expansion.
     * Errors only matter when expanding, because that is when the spinner is up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old local playlist, and in that case the
                // new object is handed over below.
                boolean isPlaying = (audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode of the previous playlist, or of the
                // service, carries over to the loaded one. The repeat mode is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio145026_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Saving right after a load writes back the playlist with the adjusted modes
                    // and the synced current index.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Resumes the blink if the service is paused on this freshly loaded playlist.
                    if (audioService != null &&
                      isPlayingThisPlaylist() &&
                      audioService.getState() == AudioService.PlayerState.Paused &&
                      blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same adoption steps as a load, without saving, because the expansion
                // was started with SAVE_AFTER_EXPANDING. The spinner is hidden even when no
                // playlist came back.
                boolean isPlaying = (audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio145026_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a CacheState constant. Only an expansion error hides the
                // spinner, and load and save errors are ignored.
                String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (status != null) {
                    CacheState cacheState = CacheState.valueOf(status);
                    switch (cacheState) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once and reused, so a new message
     * replaces the one on screen.
     */
    private void showToast(String message) {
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

    /**
     * The view is resolved lazily, because onCreate does not look it up and the blink timer and
     * progress updater depend on this field being set.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is kept even when no view exists. It is saved in state and compared with the "no
     * track" string by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. A cached
     * flag is dropped when caching is disabled or its file is gone. DOWNLOADED entries are either
     * flagged as cached or reset to NONE. Queued items start downloading when auto-download is on.
     * Play states move to the track the service really plays. It returns whether anything changed,
     * and isCancelled is checked per item so cancel(true) in onStop ends the loop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio145026 activity;
        CacheSyncTask() {}

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist =
                      playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // row counts as the current item.
                    AudioItem currentItem = (isPlayingThisPlaylist ?
                      audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean keepCaching;
                                    // An entry may keep its cached state only if caching is
                                    // enabled and its file name is non-empty and names an existing
                                    // file under the cache path.
                                    keepCaching = (cacheEnabled &&
                                      audioCacheService != null &&
                                      cacheItem.fileName != null &&
                                      cacheItem.fileName.length() > 0 &&
                                      new File(
                                          audioCacheService.getPath(cacheItem.fileName))
                                          .exists());
                                    if (!keepCaching) {
                                        audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCaching;
                                    keepCaching = (cacheEnabled &&
                                      audioCacheService != null &&
                                      cacheItem.fileName != null &&
                                      cacheItem.fileName.length() > 0 &&
                                      new File(
                                          audioCacheService.getPath(cacheItem.fileName))
                                          .exists());
                                    if (keepCaching) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded when auto-download is on, for files
                                // only. A PLAYING or STREAMING entry that is not this playlist's
                                // current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                  (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the entry unchanged.
                            if (isPlayingThisPlaylist &&
                              isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the file and flag
                    // reconciliation runs, without queue or play-state updates.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean keepCaching;
                                    keepCaching = (cacheEnabled &&
                                      audioCacheService != null &&
                                      cacheItem.fileName != null &&
                                      cacheItem.fileName.length() > 0 &&
                                      new File(
                                          audioCacheService.getPath(cacheItem.fileName))
                                          .exists());
                                    if (!keepCaching) {
                                        audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCaching;
                                    keepCaching = (cacheEnabled &&
                                      audioCacheService != null &&
                                      cacheItem.fileName != null &&
                                      cacheItem.fileName.length() > 0 &&
                                      new File(
                                          audioCacheService.getPath(cacheItem.fileName))
                                          .exists());
                                    if (keepCaching) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Redraws the list only for an uncancelled run that changed something.
            if (!isCancelled() && success) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                      activity.recyclerView.getAdapter();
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

    /**
     * Completes the bind started in onStart or playTrack. The service is fetched from the binder's
     * reference and the screen is refreshed. A paused service on this playlist starts the blink.
     * The playlists are then reconciled: an empty service receives this playlist, while the same
     * playlist makes the activity adopt the service's object, so both share one current index and
     * state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlayerState.Paused &&
              blinkTimer != null) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After adoption, this.playlist and the service's playlist are the same
                        // object. Changes to the current index or the modes on either side are
                        // then seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                          (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // As in refreshAdapter, the track is only started when the service is stopped, or
                // paused on a different playlist.
                boolean isTheRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() ||
                  (audioService.isPaused() && !isTheRightPlaylist);
                if (autoPlayIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoLoadPending = false;
                }
            }
        }

        // Only serviceBound is cleared. The service reference stays set, so calls through
        // audioService still reach the old object until a new connection replaces it.
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and merges this screen's own cache entries into it. On
     * disconnect, the pending metadata loader reference is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145026_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            pendingMetadataLoader = null;
        }
    };

}
