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
import android.graphics.Color;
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

public class Radio145025 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    int stationId = -1;
    // permission request type and track waiting for a permission result
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart, so the STREAM value here only holds until
     * the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * applyToolbarColor overwrites this from the toolbar theme when it receives Color.WHITE, so
     * this starting value stays only if the toolbar_theme attribute resolves to 0.
     */
    private int primaryColor = -536870913;
    /**
     * applyToolbarColor first sets this to primaryColor, then replaces it with the theme's text
     * color for that primary whenever the toolbar theme resolves.
     */
    private int accentColor = -536870913;

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentCheck = new MivorioActivity.ActivityHelper();
    @Override
	protected boolean isParentReachable() {
		return parentCheck.isReachable(this, "material");
	}

    @Override public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, so changing them needs no code change
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds the last non-white primary color from onToolbarSwatchReady, which also paints it onto
     * the control bar background.
     */
    private int toolbarColor;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145025_activity_title);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event"; the callers below evaluate it
     * before logging, but Analytics.logEvent receives fixed literals.
     */
    private static String getAnalyticsEventCategory() {
        return ("Radio").toLowerCase() + "_event";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // do this first
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it, and before
        // onStop, which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio145025_activity_title);

        // These are the standard player buttons
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout replaces the stub; with NO_ID as the inflated id, the inflated
            // root keeps whatever id radio_controls gives it.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stub = viewStub.inflate();
            if (stub == null) {
                // clear the stub as we're not using it
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and every click lands in onClick,
        // which dispatches on the view id.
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

        // Set up the playlist
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // The list scrolls vertically; restoreScrollPosition and saveListState work through this
        // same layoutManager.
        recyclerView.setLayoutManager(layoutManager);

        // stationId is resolved only once. It stays fixed for the life of this instance and is used
        // for the share fallback text.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // When true, the playlist load below is asked for a maximum age of 0 instead of one day,
        // so a restored track info dialog does not change which age limit is applied.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {

            // restore important values
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // hasNewHtml compares an item's uri against this value to decide whether live stream
            // metadata has to be fetched again.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info lookup was running when the state was saved, so
            // the dialog state counts as pending too.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)  {
                trackInfoPending = true;
            }

            // and (optional) values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A null status leaves the title view as the layout defines it rather than blanking
            // it.
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            // On recreation these three flags come from the bundle, so the manager-busy branch
            // below does not recompute them.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch; on recreation it becomes
            // -1, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // this is set to true when the event is started from a notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play only if we're launched with no saved state and not from a notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // are we loading or expanding yet
        if (Radio145025_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // check whether the playlist can be refreshed
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio145025_track_types,
                        R.array.Radio145025_track_files);
                refreshPending = playlistExpandable;
            }

            // Only expanding shows the spinner here; a plain load does not.
            if (Radio145025_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // is the playlist expandable or not? let's see...
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio145025_track_types,
                    R.array.Radio145025_track_files);
            if (playlistExpandable) {
                // playlist is expandable, so load the playlist now
                refreshPending = true;
                // Example: with no track info involved the manager is asked for a file at most
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old; otherwise 0 is passed.
                long maxAgeMillis = 0;
                // unless track info is being shown, use a maximum age of one day
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // playlist is not expandable:
                // simply populate the list now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145025/radio_playlist_22";
                expander = expander.addTracks(this,
                        R.array.Radio145025_track_files,
                        R.array.Radio145025_track_titles,
                        R.array.Radio145025_track_descriptions,
                        R.array.Radio145025_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Both playlist and audioService are still null in onCreate, so getPlayMode yields
                // SEQUENTIAL here.
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, and expandPlaylist builds its playlist
                // with the same id.
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // and load the inline ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE is the sentinel that applyToolbarColor reads as "take the color from the
        // toolbar theme".
        applyToolbarColor(Color.WHITE);
    }

    /**
     * The parameter shadows the field: the parameter is the requested color, and this.primaryColor
     * is what gets stored and applied.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            // no color given: use the primary color of the toolbar theme
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeResId = ThemeUtils.getThemedContext(this, themeId);
                this.primaryColor = ThemeUtils.getPrimaryColor(themeResId);
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Falls back to the primary color when no toolbar theme is found; otherwise it is replaced
        // by the theme's text color for that primary.
        this.accentColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeResId = ThemeUtils.getThemedContext(this, themeId);
            this.accentColor = ThemeUtils.getTextColor(themeResId, this.primaryColor);
        }
        // and apply to the player controls and titles
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // White counts as "no color", matching the sentinel in applyToolbarColor, so the control
        // bar keeps its previous background.
        if (colorPrimary != Color.WHITE) {
            // cache this value for later use
            this.toolbarColor = colorPrimary;
            // use this value to update the background of the control bar
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // and update the rest
        applyToolbarColor(colorAccent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // retrieve the current player type preference
        playerType = PodcastPreferences.getPlaybackMode(this);
        // connect to the player service to get the current track
        if (!serviceBound && !bindPending) {
            // bindPending stops a second bindService while a bind is still in progress. Both flags
            // are reset together only in onStop.
            bindPending = true;
            // The bind uses the START action with PLAYER_TYPE 3, the same value this activity
            // writes into audioService.playerType everywhere else.
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls all three
        // after unregistering, so every start/stop pair registers each receiver exactly once.
        if (audioReceiver == null) {
            // subscribe to playback state broadcasts from the audio service
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // subscribe also to receive "Ringtone set" broadcasts from the Set Ringtone service
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // subscribe to events from the playlist manager
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop keeps the audioService reference, so after a restart this can refresh the UI from
        // the old reference before the new bind completes; on the very first start it does
        // nothing.
        syncPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists have a manager-side status; for a list built from resources
        // there is nothing to reload.
        if (playlistExpandable) {
            // resume ads
            AdManager.refresh();
            // check the playlist status
            CacheState playlistStatus = Radio145025_PlaylistManager.readStatus(this);
            // if it has changed to expanded, then we can go immediately to the expanding state
            if (playlistStatus == CacheState.EXPANDED) {
                // Statuses other than EXPANDED and SAVED start nothing here.
                expandPlaylist();
            } else if (playlistStatus == CacheState.SAVED) {
                // otherwise can go direct to the (async) loading state
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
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
        // Stores the list scroll position and the playlist's player state and index in this
        // activity's own preferences before it leaves the foreground.
        saveListState();
        // Set true in onRetainCustomNonConfigurationInstance and reset on every pause.
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load any deferred inline ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second SAVE never
        // overlaps one in progress.
        if (playlistExpandable && !Radio145025_PlaylistManager.isSavingOrExpanding(this)) {
            // save the current playlist
            savePlaylistState();
        }

        // cancel the cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the worker, and the per-item loops in doInBackground also
            // stop at the next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed bind and one that is still pending are both undone.
        if (serviceBound || bindPending) {
            // disconnect from the player service
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            // unsubscribe from audio service broadcasts
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // unsubscribe from ringtone service broadcasts
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // unsubscribe from playlist manager broadcasts
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // clear cached UI elements
        titleView = null;
        seekBar = null;
        // Both start again from onServiceConnected once onStart has bound again, the blinking
        // only if still paused.
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        if (timeView != null) {
            // Drops the pending once-a-second refresh posted on timeView.
            timeView.removeCallbacks(progressUpdater);
        }
        // Also clears startProgressWhenReady, so a spinner request does not survive the stop.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // The running track info lookup is cancelled before super.onDestroy so it does not deliver
        // its result to a finished activity.
        if (infoTask != null) {
            // cancel any running track info task
            infoTask.cancel(true);
            infoTask = null;
        }
        // clear track info fields just in case
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Called when the activity is being recreated for a configuration change, after onPause
        // has already cleared the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save important values
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previously stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save current track info values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save current status line text value
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // ignore this
    }

    /**
     * Builds a playlist with no tracks but the same folder, modes and id as onCreate, makes it the
     * manager's current playlist, and sends the four resource array ids in the EXPAND intent; the
     * manager answers with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        // ask the playlist manager to expand and save the playlist
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio145025_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145025/radio_playlist_22";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        Radio145025_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145025_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145025_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145025_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145025_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145025_playlist.json");
        // The manager is asked to save straight after expanding, which is why the
        // PLAYLIST_EXPANDED branch of PlaylistManagerReceiver does not save again.
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position, and then performs a
     * pending auto-play once both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // create and assign the playlist adapter or update an existing one
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context, item click listener and context menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio145025));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // try to auto-play if requested and not already playing
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // a specific auto play item was requested, and we're ready, so set that
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // auto-play the first track
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the method leaves without touching autoPlayPending.
                return; // no need to reset auto play pending flag now
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventCategory();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145025");
    }

    /**
     * Moves the playlist index first so the adapter and the service see the same current track,
     * then hands the whole playlist to the service and starts it with the play action and the
     * track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Relies on recyclerView having been set in onCreate; the track is taken from the adapter,
        // so a position outside it yields no item and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // set the audio playlist the main app playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-start is turned off so the service plays only because of the play intent
                // sent next.
                audioService.setAutoStart(false);
                // and start playing
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                startService(intent);
                // reset cached UI elements
                titleView = null;
                // bind now if the service is not yet bound
                if (!serviceBound) {
                    // The bind reuses the play intent; bindPending stops onStart from binding a
                    // second time before onServiceConnected runs.
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE, separate from
        // the activity-scoped preferences that keep the scroll position.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, stores the enum name with a
     * synchronous commit, and shows a toast only when text is given; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Changes the activity playlist and the service's playlist object, which onServiceConnected
     * may have made the same instance, then stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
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

    private Playlist.ShuffleMode getPlayMode() {
        // playMode starts null, so the lookup below runs on every call: playlist first, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode playMode = null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 on the first run, when nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example while the list
            // is empty, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // also update the status
                    if (playlist != null) {
                        // Stores the enum name and the current index; a playlist with no current
                        // track stores whatever getCurrentIndex returns.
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
        // The share item is forced to always show as an action with the share icon; when sharing
        // is off it is removed from the menu.
        if (shareMenuEnabled) {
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
        // if refresh is enabled, need to keep a menu reference for the icon
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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

        // Repeat items need a playlist; without one they stay unhandled and reach super.
        switch (item.getItemId()) {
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
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145025");
                handled = true;
                break;
            case R.id.share:
                // Example: with the service active, now-playing text T and a remote item with uri
                // U, the shared text is listening_to(T) followed by a space and U; T equal to the
                // no_track string is left out.
                String currentLocation = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        currentLocation = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (currentLocation.length() > 0) {
                            currentLocation += " ";
                        }
                        currentLocation += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentLocation = getNowPlayingText(audioItem);
                }
                // With nothing to describe, the app name for stationId is shared instead.
                if (currentLocation.length() == 0) {
                    currentLocation = getString(R.string.listening_to,
                            AppConfig.getAppName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentLocation);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so super.onOptionsItemSelected also receives the shuffle
                // items.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        // Unhandled items, including repeat items without a playlist, go to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service reference exists and its playlist is the same list as this
     * activity's; the broadcast receiver and the previous/next buttons depend on it.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id the row position, and onContextItemSelected
     * reads both back; a position outside the playlist adds nothing, so the menu stays empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle((audioItem.title));
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // set as ringtone is only offered on devices with telephony
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A row position is carried as the item id, and -1 marks an item that did not come from
        // this menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Storing the item and then showing dialog 3 makes onPrepareDialog start the matching
            // lookup task.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1, 2 and 3 double as permission request codes: WRITE_SETTINGS is obtained
            // first through the settings screen, whose result arrives in onActivityResult with
            // code 50, and then the storage permission leads to setAsSound.
            case 1:
                if (ringtoneEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    // set it as ringtone
                    if (!canWriteSettings) {
                        // first obtain WRITE_SETTINGS permission
                        requestWriteSettingsPermission(1, position);
                    } else {
                        // or request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    // set it as notifications
                    if (!canWriteSettings) {
                        // first obtain WRITE_SETTINGS permission
                        requestWriteSettingsPermission(2, position);
                    } else {
                        // or request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    // set it as alarm
                    if (!canWriteSettings) {
                        // first obtain WRITE_SETTINGS permission
                        requestWriteSettingsPermission(3, position);
                    } else {
                        // or request WRITE_EXTERNAL_STORAGE permission
                        requestStoragePermission(3, position);
                    }
                }
                break;
            case 4:
                // The row's own text from getNowPlayingText is shared, with the app name as
                // fallback when it is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String currentLocation = getNowPlayingText(audioItem);
                            if (currentLocation.length() == 0) {
                                currentLocation = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentLocation);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads only items that are downloadable and not live streams; other items are
            // skipped without a message. The bound cache service is used when connected, otherwise
            // the cache service is started with AUTOPLAY false.
            case 12: {
                // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // or use the service
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                // if a playlist is assigned
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioCacheService != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same eligibility rule as group 12, but the download carries a PendingIntent
                    // that plays this row once it is cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // download the track and play it once it is cached
                        int requestCode = RequestCodes.nextRequestCode();

                        // prepare the autoPlay intent: the current item
                        // Both PendingIntents get their own request code from IdGenerator. With
                        // flags 0, an existing PendingIntent that matches the same service, action
                        // and request code would be reused along with its old extras.
                        String title = audioItem.title;
                        // The play intent targets AudioService directly and carries the row index,
                        // the player type, the playlist id and the manager prefix, so the play
                        // request does not depend on this activity still existing.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145025_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }

                        // intent to reload the playlist from its file
                        Intent playlistLoadIntent = Radio145025_PlaylistManager.createLoadIntent(this, "Radio145025_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistLoadIntent, 0));
                        // now create & assign the autoPlay intent
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService
                                (this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                // or start the download service which will enqueue the download
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventCategory();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145025");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or by starting the cache service
            // with the DELETE action.
            case 19: {
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Stops playback only when the chosen row is the current track of the list the service
            // is playing; other rows are ignored.
            case 17: {
                // check for an audio service
                if (audioService != null && playlist != null &&
                        // stop if we're selecting the current track for the current playlist
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // we are: stop playing
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Pauses under the same guard as group 17.
            case 16: {
                // check for an audio service
                if (audioService != null && playlist != null &&
                        // pause if we're selecting the current track for the current playlist
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // we are: pause playing
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Resets the row's cached size to 0, stopping playback first when the row is the
            // current track; without a cache service and with another row selected nothing changes
            // and the list is not redrawn.
            case 18: {
                // check for an audio service
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack =
                            // reset if we're selecting the current track for the current playlist
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    boolean listChanged = false;
                    if (isCurrentTrack) {
                        // we are: stop playing
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row and log the same event.
            case 14: {
                playTrack(position);
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145025");
                break;
            }

            case 15: {
                playTrack(position);
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145025");
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The pending pair is stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads it; requestType doubles as the request code.
     * Example: type 2 with the permission already granted calls setAsSound(trackIndex,
     * TYPE_NOTIFICATION) at once and clears the pair.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {

        // save these parameters for later
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // permission hasn't been granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request the permission with a standard rationale
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio145025.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale clears the pending pair, so a
                                        // later permission result cannot act on it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission now
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // permission granted
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // and reset the pending parameters
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by which, while back or tapping
     * outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as given for an interrupted request, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset these regardless as they are just "pending" values
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The positive button opens the system page for this package's write-settings access with
     * request code 50; the outcome is judged in onActivityResult by canWriteSettings, not by
     * resultCode.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // save the parameters for later
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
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
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 the setting cannot be withheld at runtime, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Called by the lookup listeners; infoTask and trackInfoItem are cleared at once so a save or
     * a cancel in the meantime no longer sees a running lookup, and the dialog work is posted to
     * the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // clear UI fields and values
        infoTask = null;
        trackInfoItem = null;

        // clear dialogs, show the track info
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Radio145025.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // or null selects the plain branch.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // empty or unavailable
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Station" with song "Song" gives "Station", two line
                        // separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online; the block that follows has five
                        // lines: status, current and unique listeners, peak, maximum and bitrate.
                        int onlineStatus = info.status != 0
                                ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(onlineStatus) + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null lastHtml with a non-null url counts as new, and a null url never does.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from marking the
                                // dialog as shown once the user has closed it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio145025.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the track info task and remove the dialog
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the texts below always reflect the latest
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById((R.id.artist_heading));
                View view2 = trackInfoView.findViewById((R.id.artist_line));
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider and text together when its value is
                // empty, so no blank heading is left behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the scroll position once laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that scrollTo runs after layout, when the text has a
                            // height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream is fetched again only when its uri differs from lastHtml; for the
                // same uri, empty info is shown at once without a network call.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // look up the stream's track info in a worker task
                        MetadataFetchTask infoDownloader = new MetadataFetchTask(new Radio145025$15(this, audioItem));
                        infoTask = infoDownloader;
                        infoDownloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                // Kept so that onSaveInstanceState stores the item under GettingTrackInfo while
                // the lookup runs.
                trackInfoItem = audioItem;
                TrackInfoListener listener = new Radio145025$16(this, audioItem);
                if (audioItem.isAsset()) {
                    // get the audio file from assets
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "Radio145025/radio_playlist_22" and uri "a.mp3" open the
                        // asset "Radio145025/radio_playlist_22/a.mp3"; an empty folder leaves the
                        // uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which lands in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        // asset could not be opened: show an empty message
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask networkTask = new StreamInfoTask(listener);
                    infoTask = networkTask;
                    networkTask.execute(new String[]{audioItem.uri});
                }
            } else {
                // no item to get info for
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            // The settings screen gives no reliable grant result, so the permission is checked
            // again directly before the chain continues with the storage step.
            if (canWriteSettings()) {
                // permission granted!
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // start handling for ringtones
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }  else {
                // reset these regardless as they are just "pending" values
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // manager could be null if no Telephony service available
        boolean isTelephonyEnabled =
                manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isTelephonyEnabled;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for ringtones, that the device has telephony; each failure shows its
     * own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            Intent intent = null;
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // start the set ringtone service to set up the sound file
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
        } else {
            // unable to set ringtone as the external storage media could not be accessed
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Every caller in this class passes one of the three RingtoneManager types above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // Compares the state string with MEDIA_MOUNTED; a read-only mount does not match.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A title with extra fields becomes "Title (Artist, Album, Year)", leaving out empty fields.
     * For example, artist "A" and year "1999" give "Song (A, 1999)". A remote item adds a space
     * and its uri. With no title, the uri is used alone. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String currentLocation = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                currentLocation = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    currentLocation = audioItem.uri;
                }
            }
        }
        // An empty result stays empty, unwrapped, so callers can detect it and fall back to the
        // app name.
        return currentLocation.length() > 0 ? getString(R.string.listening_to, currentLocation) : currentLocation;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play needs the bound service; the track index is the playlist's current index, or 0
            // when there is no playlist.
            if (audioService != null) {
                // set the audio playlist the main app playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145025");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, the service moves to the previous track;
            // otherwise only the local index moves and the rows are redrawn.
            if (isPlayingCurrentList()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // move to the previous item even though we're not playing
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentList()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // move to the next item even though we're not playing
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the new state as a toast.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it starts
            // from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Brings the cache entries of every playlist item into line with the files on disk and with
     * what the service is playing, and reports whether anything changed; the activity field must
     * be set before execute because doInBackground reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145025 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean listChanged = false;  // some values changed
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // first check if the service is playing this playlist
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // retrieve the current player track
                    AudioItem currentItem = isSameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String tag = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentItem);

                            // now set the cache item status
                            if (activity.audioCacheService.hasItem(tag)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                                // A cached flag is cleared when caching is off or the file name is
                                // empty or the file is gone.
                                if (cacheItem.cached) {
                                    // clear the flag if the cached file is no longer usable
                                    if (!keepCache || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(tag, false);
                                        listChanged = true;
                                    }
                                } else {
                                    // a downloaded item without a usable file is set as empty
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!keepCache || activity.audioCacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                                !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setStatus(tag, CacheItem.CacheState.NONE);
                                        } else {
                                            // or make sure the flag is set
                                            activity.audioCacheService.setFlag(tag, true);
                                        }
                                        listChanged = true;
                                    }
                                }
                                // and check for queued items
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With autoDownload, a QUEUED entry is downloaded again unless it
                                // is a stream. A PLAYING or STREAMING entry turns STOPPED once the
                                // service has moved to another item or list.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // restart the download if the item is not a stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSameList || !isSameItem)) {
                                    // reset playing or streaming status if the player has moved on
                                    activity.audioCacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // set current item's player status
                            // only if the service is playing this list and this item
                            if (isSameList && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    // update its player status to indicate if it is streaming or playing (local file)
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String tag = audioItem.uri;
                            // now set the cache item status
                            if (activity.audioCacheService.hasItem(tag)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                                if (cacheItem.cached) {
                                    // clear the flag if the cached file is no longer usable
                                    if (!keepCache || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(tag, false);
                                        listChanged = true;
                                    }
                                } else {
                                    // a downloaded item without a usable file is set as empty
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!keepCache || activity.audioCacheService == null ||
                                                cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                                !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setStatus(tag, CacheItem.CacheState.NONE);
                                        } else {
                                            // or make sure the flag is set
                                            activity.audioCacheService.setFlag(tag, true);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a Boolean telling whether any entry changed, and the rows are redrawn
            // only if it did and the task was not cancelled.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // check the action
            if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another list's playback never touches these controls.
            if (!isPlayingCurrentList()) {
                return;
            }
            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws otherwise, and
				// also for a missing extra.
				AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(playbackStateName);
				switch (playbackState) {
					// Preparing resets the progress to 0 and shows the pause button before any
					// position arrives.
					case Preparing:
						if (audioService != null) {
							setNowPlayingText(audioService.getNowPlayingText());
						}
						updatePlaybackControls(true);
						// stop blinking the current time
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						updatePlaybackControls(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track
						// string.
						if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
							setNowPlayingText("");
						}
						break;

					case Playing:
						// syncPlaybackState reposts progressUpdater, so the elapsed time starts
						// advancing again.
						syncPlaybackState();
						updatePlaybackControls(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlaybackControls(false);
                        // Pausing starts the blink, which toggles timeView between visible and
                        // invisible through timeVisible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
						break;

					default:
						break;
				}
                // Every state change redraws the rows, so the row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedTime(TimeFormatter.format(position));
				} else {
					// no seek bar
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setElapsedTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no_track string; a non-empty text while the
                // service is stopped, and the title does not already show no_track, shows a blank
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // don't show the last track title if stopped
                    nowPlayingText = "";
                }
				setNowPlayingText(nowPlayingText);
			} else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (error != null) {
					setNowPlayingText(error);
				}
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// check the action
			if ("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // if service is bound and playlists are the same, then preserve the player type
                boolean isPlayingSameList = false;
                // The comparison is against the old playlist field; a service with no playlist
                // counts as playing the same list.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingSameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // retrieve and cache values
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the old list's shuffle mode
                // carries over while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // retrieve the playlist saved by the playlist manager
                Playlist newPlaylist = Radio145025_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    // update the playlist for the activity
                    playlist = newPlaylist;
                    // and assign the cached values to the new object
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service, which keeps the service's current track
                    // when it is the same list.
                    syncServicePlaylist(playlist);
                    // display the current playlist list
                    refreshPlaylistView();
                    // and save the current playlist for the next time we are active
                    savePlaylistState();

					// restore the original player type
                    if (isPlayingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();

                    // start blinking the current time
                    if (audioService != null && isPlayingCurrentList() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
			} else if ("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand (create new playlist)
                expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update and render the new playlist in the same way as PLAYLIST_LOADED
                // but don't save the playlist now because it has just been saved

                // if service is bound and playlists are the same, then preserve the player type
                boolean isPlayingSameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingSameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // retrieve and cache values
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // retrieve the playlist saved by the playlist manager
                Playlist newPlaylist = Radio145025_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    // update the playlist for the activity
                    playlist = newPlaylist;
                    // and assign the cached values to the new object
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    // display the current playlist list
                    refreshPlaylistView();

					// restore the original player type
                    if (isPlayingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

				// stop showing that we're expanding the playlist
                stopRefreshSpinner();

			} else if ("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.broadcast.ERROR".equals(action)) {
                // retrieve the playlist status
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a CacheState constant, or valueOf throws.
                    CacheState status = CacheState.valueOf(statusName);
                    // Only an expanding failure stops the spinner; load and save failures leave
                    // the UI as it is.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

    // hands the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the playlist field, which callers have already set to newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // backup the current index for use in the reloaded playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service plays the item at index 4 of its old list and the
                    // reloaded list holds that item at index 2, so indexOf gives 2 and the new
                    // list's current index becomes 2; if neither the item nor its uri is found,
                    // the new list keeps its own index.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // look up the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // keep the player state of the service
                newPlaylist.playerState = audioService.getState();
            }
            // A service without any playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Before the menu exists, only startProgressWhenReady is set, and onCreateOptionsMenu starts
	 * the spinner once the refresh item is available.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		// Cleared so that a later menu rebuild does not start the spinner again.
		startProgressWhenReady = false;
	}

    private void syncPlaybackState() {
		// Does nothing unless the service plays this list.
		if (audioService != null && isPlayingCurrentList()) {
			if (audioService.isActive()) {
				// The title is written only when the view is not cached, that is on the first sync
				// after onStop or after playTrack cleared it.
				if (titleView == null) {
					setNowPlayingText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// A position of -1 is shown as 0:00.
				if (pos != -1) {
					setElapsedTime(TimeFormatter.format(pos));
				} else {
					setElapsedTime("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					// Removing first keeps at most one pending refresh, so repeated syncs do not
					// multiply the once-a-second updates.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setElapsedTime("0:00");
			}
			updatePlaybackControls(audioService.isPlaying());
		}
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.action.LOAD", null,
				this, Radio145025_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145025_playlist.json");
		// The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, which
		// PlaylistManagerReceiver handles.
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145025.PlaylistManager.action.SAVE", null,
				this, Radio145025_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145025_playlist.json");
		// The intent carries only the file name, so the playlist is handed over through
		// setCurrentPlaylist before the service is started.
		Radio145025_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlaybackControls(boolean isPlaying) {
        // Play and pause swap visibility, and pause shows only when the service is playing this
        // activity's own list.
        boolean isPlayingTrack = isPlaying && isPlayingCurrentList();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The last text given to setNowPlayingText, saved under StatusText and compared against the
     * no_track string on stop.
     */
    private String statusText;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * The running lookup; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
	 * showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile so that a write from another thread becomes visible to hasNewHtml.
	 */
	volatile String lastHtml;
	/**
	 * Set when the info dialog opens and cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    /**
     * Blink phase: the next tick shows timeView when true and hides it when false.
     */
    private boolean timeVisible = false;

    private void setElapsedTime(String elapsedTimeText) {
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(elapsedTimeText);
        }
    }

    private void setNowPlayingText(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    private int displayRotation = -1;
    /**
     * -1 means no specific track was requested.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * A spinner request waiting for the menu; saved under StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshPending;
	/**
	 * Replaced by the manager's playlist on load or expand, and by the service's instance when the
	 * service already plays the same list.
	 */
	private Playlist playlist;
	private MetadataLoader pendingLoader;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * serviceBound is set by onServiceConnected and bindPending by each bindService call; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created when the activity is constructed, on the main thread, so its posts run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips visibility: with timeVisible false the view hides and the flag turns true,
	 * so the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
            if (timeView != null) {
                if (timeVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
		}

	});

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance itself, which the activity
			// then calls directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

			// show the current playback state
            syncPlaybackState();

            // start blinking the current time if paused
            if (audioService != null && isPlayingCurrentList() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }


			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same list replaces the activity's instance,
                // so both share one index and one set of modes; a null or empty service list
                // receives ours; a different non-empty list is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {

						// use the service's playlist instance
						playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // make sure the adapter is using the current playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
                } else {
                    // set the playlist for the first time, if the service is yet to be initialized
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // As in refreshPlaylistView, auto-play starts only when the service is stopped, or
                // paused on some other list. Both pending flags are cleared after the first
                // attempt.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isSameList);
                if (autoPlayTrack >= 0) {
                    // a specific auto play item was requested, and we're ready, so set that
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // otherwise start playing the first track
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            // select the main cache and merge this activity's cache into it
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145025_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache service reference itself is kept.
			pendingLoader = null;
		}
	};

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service is playing, on seekBar when one is
			// present and otherwise on timeView; once playback stops, the chain ends.
			if (audioService != null) {
				// update the seek bar if there is one
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setElapsedTime(TimeFormatter.format(pos));
					} else {
						// Here pos is -1, which ProgressBar clamps to its minimum.
						seekBar.setProgress(pos);
						setElapsedTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				} else {
					// just update the elapsed time
					int pos = audioService.getPosition();
					if (pos != -1) {
						setElapsedTime(TimeFormatter.format(pos));
					} else {
						setElapsedTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
