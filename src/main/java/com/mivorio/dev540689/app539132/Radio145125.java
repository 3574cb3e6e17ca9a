/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built straight from resource arrays or,
 * when it is expandable, loaded, expanded and saved by Radio145125_PlaylistManager, which hands
 * the result back through its static current-playlist slot and a local broadcast. onCreate picks
 * the playlist source and wires the views. onStart binds the service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every start is paired
 * with a stop. Context menu items carry a track index as their item id and an action as their
 * group id; they lead to the track info dialogs, sharing, cache commands, or a two-step permission
 * flow that sets a track as a ringtone, notification or alarm sound.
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
 * Handles button clicks on the controls as well as row clicks and context-menu creation that
 * PlaylistAdapter forwards to it, so the adapter is built with this activity as each of its
 * listeners.
 */
public class Radio145125 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * One helper shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return Radio145125.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string-array resource rather than from code,
        // so changing them needs no code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145125_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty and super is not called, so nothing runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate, before onStart and onStop use it to register and unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet known; onCreate fills it from AppConfig only while it still holds -1, and
     * the share text uses it to look up the app name.
     */
    int stationId = -1;
    private int controlsBackgroundColor;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch gave no colour, so the controls keep their current
        // background and only the text colour is applied.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // The text colour is passed on as given, so -1 here makes applyThemeColors fall back to
        // the toolbar theme's primary colour.
        applyThemeColors(textColor);
    }

    /**
     * Resolves an accent colour and tints the playback buttons, the title and the timer with it.
     * Each view lookup is null-checked because the controls layout may lack any of them.
     */
    private void applyThemeColors(int themeTextColor) {

        // Determine accent color
        if (themeTextColor == -1) {
            // With no swatch colour, the accent comes from the toolbar theme attribute. If that
            // attribute resolves to 0, accentColor keeps whatever value it already held.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(primaryColor);
            }
        }
        else {
            accentColor = themeTextColor;
        }

        // Starts equal to the accent and is then replaced by the theme's text colour for that
        // accent whenever a toolbar theme exists.
        accentColorDark = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColorDark = ThemeUtils.getTextColor(primaryColor, accentColor);
        }

        // Play
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        // Timer
        TextView timerText = findViewById(R.id.time_current);
        if (timerText != null) {
            timerText.setTextColor(accentColor);
        }

        // Stop
        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds its initial value until applyThemeColors assigns it. That initial value remains when
     * no swatch colour arrives and no toolbar theme resolves.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;


    private static String getEventKey() {
        // Produces "radio_event" by lowercasing the fixed literal.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null receiver means it is not registered. onStart creates and registers each one only
     * while it is null, and onStop unregisters it and sets it back to null, so no receiver is ever
     * registered twice.
     */
    private AudioServiceReceiver       audioServiceReceiver;
    private SetRingtoneReceiver        setRingtoneReceiver;
    private PlaylistManagerReceiver    playlistManagerReceiver;

    /**
     * Defaults to streaming and is replaced from PodcastPreferences on every onStart.
     */
    private PlaybackMode   playerType = PlaybackMode.STREAM;

    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress is raised before
     * bindService is called, so onStop also unbinds a bind that has not connected yet.
     */
    private boolean        serviceBound = false;
    private boolean        bindingInProgress = false;

    /**
     * Only share is enabled by default. The ringtone, notification and alarm context items are
     * added only when their flag is true.
     */
    private boolean        ringtoneAllowed = false;
    private boolean        notificationAllowed = false;
    private boolean        alarmAllowed = false;
    private boolean        shareAllowed = true;
    private boolean        shareMenuAllowed = true;

    @Override
    public void onStart() {
        super.onStart();

        // Preferences
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Skips binding when the service is already bound or a bind is pending, because onStart
        // runs again on each return to the foreground.
        if (!serviceBound && !bindingInProgress) {
            // Bind to the service
            bindingInProgress = true;
            // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent startIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // Lists the five actions AudioServiceReceiver handles; a broadcast with any other
            // action never reaches it.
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

        // Register receiver for broadcasts from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports its result on one of these two actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register receiver for broadcasts from the PlaylistManager service
        if (playlistManagerReceiver == null) {
            // These five actions match the branches in PlaylistManagerReceiver. A
            // PLAYLIST_NOT_LOADED broadcast there leads straight to an expansion.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls right away. If the service has not connected yet, audioService is
        // null and updatePlaybackUi does nothing; onServiceConnected repeats the refresh later.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a managed playlist is reloaded on restart; a playlist built from resources is kept
        // as it is.
        if (playlistExpandable) {
            // Refresh ads when coming back to this activity
            AdManager.refresh();

            // Load playlist
            CacheState cacheState = Radio145125_PlaylistManager.readStatus(this);
            // EXPANDED starts a fresh expansion from the resources and skips the load. SAVED
            // reloads the saved file. Any other status leaves the playlist alone.
            if (cacheState == CacheState.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
                return;
            }
            if (cacheState == CacheState.SAVED) {
                requestPlaylistLoad(86400000L); // 1 day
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
    public void onPause()
    {
        super.onPause();
        // Writes the scroll position, player state and current track index to the activity's own
        // preferences, which restoreListPosition reads back.
        saveListState();

        // Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The delayed ad goes into the same contentAdLayout that onCreate already fills.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writes of
            // the same file are not queued.
            if (!Radio145125_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        // Cancel cache sync
        if (cacheSyncTask != null) {
            // Cancels with interruption and drops the reference, so a later run has to create a
            // new task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is unbound too; both flags are cleared because the
        // connection is released either way.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Dropping these references makes later code look the views up again. In particular,
        // updatePlaybackUi refreshes the status text only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            // Stops the one-second progress updates that updatePlaybackUi posts on the time view.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Stops the pause blink and leaves the time visible; the refresh spinner is removed as
        // well, since its menu item stays until the menu is rebuilt.
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track info lookup is cancelled so its result never arrives for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // onStop has already unbound, so only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup that was still running is saved by its item, so after recreation onCreate
        // treats the track info as pending and the loading dialog can start it again.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        // Track info dialog
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored trackInfoScrollY is not written at all.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        // Kept so a recreated activity that finds the manager busy still knows whether the
        // playlist is a managed one.
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The status line is restored in onCreate through showTrackInfoStatus.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the base state is restored here; this activity's own keys are read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set from the binder when the connection is made and cleared in onDestroy. Every use is
     * guarded, because it is null before connection and after destruction.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * A track index from the launch intent extra "AutoPlayTrack". -1 means none. It is used once,
     * after both the playlist and the service exist, and is then reset.
     */
    private int autoPlayIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once the service is available.
     */
    private boolean autoStartPending;
    /**
     * True when the playlist is managed by Radio145125_PlaylistManager rather than built from the
     * resource arrays in place.
     */
    private boolean playlistExpandable;

    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the code checks the result
            // for null before each use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();
            // A paused service on this playlist starts the time blinking right away, so the paused
            // state shows without waiting for a broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Set up the playlist
            if (playlist != null && audioService != null) {
                // Auto-play may only replace playback when the service is stopped, or paused on
                // another playlist. For example, a service paused on this same playlist gives
                // false, so the paused track is not overwritten.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds this playlist, its instance is adopted. Shuffle
                // then acts on the items that are actually playing, and the adapter shows the
                // service's copy.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service playlist is defined and has items
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance so that shuffling works on the items actually playing
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play index wins over the plain auto-start request. Both
                // requests are cleared even when canAutoPlay is false, so each one is tried only
                // once.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when cacheConnection connects. CacheSyncTask and the cache context items use it directly
     * when it exists.
     */
    AudioCacheService audioCacheService;
    private boolean cacheBound;
    private MetadataLoader pendingLoader;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheBound = true;

            // The shared cache file is selected first, and this activity's own cache file is then
            // merged into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145125_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops any pending metadata loader.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text and flips blinkState, so the paused time
     * flashes. startBlinking and stopBlinking run the timer.
     */
    private BlinkTimer        blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache records of every playlist item into line with the files on disk and with
     * the playback state, in the background. It returns true when any record changed, and
     * onPostExecute then redraws the list. The activity field must be assigned before execute,
     * because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio145125 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean redrawRequired = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                String fromUri;
                AudioItem audioItem;

                // Both settings are read once per run, so a change made during a run takes effect
                // on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // A placeholder empty item stands in for the current track when the service
                    // plays another list, and each item's areSame check is made against it.
                    boolean playingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // Checks isCancelled on every iteration, so cancel from onStop ends a long
                    // list early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            boolean areSame = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                // Check that the item in the cache still has a valid file
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // An item flagged as cached loses the flag when caching is off or
                                // its file is gone. For example, a file deleted outside the app
                                // gets its flag cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        redrawRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    redrawRequired = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when auto-download is on,
                                // and never for a live stream or an item that can't be downloaded.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingSameList || !areSame)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    redrawRequired = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state it is left
                            // untouched.
                            if (playingSameList && areSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    redrawRequired = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    redrawRequired = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio service is not running
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        redrawRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    redrawRequired = true;
                                }
                            }
                        }
                    }
                }
            }

            return redrawRequired;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the run was not cancelled, changed something and the list still
            // exists. Since individual changes are not tracked, the whole data set is refreshed.
            if (!isCancelled() && (boolean)result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private TextView          timeCurrentView;
    private TextView          trackTitleView;
    private ImageButton       playButton;
    private ImageButton       pauseButton;
    private ImageButton       stopButton;
    private SeekBar           seekBar;
    private MenuItem          refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts it once the menu item is there.
     */
    private boolean           startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for managed playlists
     * and saved across recreation.
     */
    private boolean           needRefreshAction;

    /**
     * One Toast is created lazily and reused by showToast.
     */
    private Toast             toast = null;

    /**
     * Puts the progress layout into the refresh item as its action view. Without the menu item the
     * request is only recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner stopped before the menu existed won't
     * appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private boolean           blinkState = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to move work there.
     */
    private final Handler     handler = new Handler();
    TrackInfoTask             trackInfoTask;
    /**
     * The values shown in the track info dialog. They are saved in the bundle so the dialog can be
     * filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched; null when no lookup is in progress.
     */
    AudioItem pendingItem;

    /**
     * Each run shows the service's position on the seek bar and in the time text, then reposts
     * itself after 1000 ms while the service is still playing. It posts on the seek bar when there
     * is one and on the time view otherwise. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    // Restart updates if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Restart updates if still playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same list as this one. Most receivers and controls check this before acting.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These values are used as context-menu group ids and also as permission request codes, so
     * each request result maps back to one action.
     */
    final private static int REQUEST_RINGTONE = 1;
    final private static int REQUEST_NOTIFICATION = 2;
    final private static int REQUEST_ALARM = 3;

    /**
     * Dialog ids for showDialog, created in onCreateDialog and filled in onPrepareDialog.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_LOADING_TRACK_INFO = 3;

    private int               displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio145125_activity_title);

        // Inflate the radio controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls are inflated from radio_controls into the stub. If inflation returns
        // nothing, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play, pause and stop buttons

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

        // The layout is expected to contain the recycler. Rows have a fixed size, and a vertical
        // LinearLayoutManager is used so saveListState can ask for the first fully visible row.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        boolean trackInfoPending;
        // The track info counts as pending when its dialog was showing or a lookup was running. In
        // that case the playlist load below uses a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status line is shown again at once, before the service reconnects.
            if (statusText != null) {
                showTrackInfoStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        // Autoplay

        boolean fromNotification = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The auto-play index is read only on a fresh launch, so recreating the activity after
            // rotation does not start the track again.
            if (savedInstanceState == null) {
                autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start is requested only on a fresh launch that was not opened from a notification.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, this activity decides where the playlist comes from; when it
        // is busy, the playlist arrives later through a broadcast.
        if (!Radio145125_PlaylistManager.isLoadingOrExpanding(this)) {

            // Load playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145125_track_types, R.array.Radio145125_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch with no dialog passes 86400000, while a recreation
                // with the track info open or pending passes 0.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built right away from the four resource arrays in a
                // fixed asset folder. It gets the class name as its id, the same id expandPlaylist
                // uses, and shows in the list immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio145125/radio_playlist_40";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio145125_track_files, R.array.Radio145125_track_titles, R.array.Radio145125_track_descriptions, R.array.Radio145125_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecyclerAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out whether the playlist is
            // managed. The spinner starts only for an expansion, since only an expansion ends with
            // a PLAYLIST_EXPANDED broadcast that stops it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145125_track_types, R.array.Radio145125_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio145125_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allows the music volume hardware keys to work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Keeps the rotation at creation time; it stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady delivers a swatch
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and updating it
     * afterwards, then scrolls back to the saved position. When the service is already connected,
     * it also carries out a pending auto-play request here; otherwise the request waits for
     * onServiceConnected.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145125));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // As in onServiceConnected, an explicit index wins over auto-start, playback is
            // replaced only when the service is stopped or paused on another list, and the index
            // is cleared whether or not it played.
            if (autoPlayIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (autoStartPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no pending request the method returns, leaving autoStartPending as it is.
                return;
            }

            autoStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        // Starts the tapped track and records a Play event for analytics.
        playTrackAt(position);

        // Analytics
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145125");
    }

    /**
     * Makes the index current, then starts playback only when the adapter has an item at that
     * index and the service reference exists. Without a service only the index changes.
     */
    private void playTrackAt(int trackIndex) {

        // Set the track index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            // The service gets our playlist and has auto-start switched off before the PLAY intent
            // with the track index is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view makes the next updatePlaybackUi refresh the now-playing
            // text.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and the UI is
            // refreshed later by onServiceConnected instead of here.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A fixed-name preferences file that holds the shuffle and repeat modes, separate from the
     * activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, saves its name, and shows
     * the message only when it is non-empty; menu items pass null so nothing is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on the local playlist and on the service's playlist, which may be the same
     * object after onServiceConnected adopted it, then saves the mode name.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and otherwise falls
     * back to SEQUENTIAL. The saved preference is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private static final String KEY_LIST_INDEX = "listIndex";

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when no index was saved.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            // Scroll to list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {

            // The first fully visible row is saved. -1, returned when no row is fully visible or
            // the list is empty, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // position in the same commit.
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

        // Share is shown as an always-visible action with its icon when allowed, and removed from
        // the menu otherwise.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for managed playlists. A spinner that was requested before
        // the menu existed is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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
        boolean processed = false;

        switch (item.getItemId()) {

            // Shuffle
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            // Repeat
            case R.id.repeat_mode_off:
                // Each repeat item acts only when a playlist exists; without one it falls through
                // to the superclass handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so the list returns there when
                // the expanded playlist arrives.
                saveListState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145125");
                processed = true;

            }
            break;
            case R.id.share: {
                // Builds the share text from the service's now-playing text when the service is
                // active, skipping the no_track placeholder and adding the URI of a remote item.
                // Otherwise it uses the playlist's current track. For example, an active service
                // with text "News" and a remote item gives the listening_to text for "News"
                // followed by a space and the URI.
                String nowPlaying = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When there is nothing to share, the text falls back to listening to the app name
                // for this station.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                processed = true;
            }
            break;
            case R.id.goto_current_track:
                // This item always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Stop is sent only when the service is connected, but the item is reported handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
            }
            break;
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Group id of the track info context item, next to the group ids REQUEST_RINGTONE to
     * REQUEST_ALARM and 4 for share.
     */
    final private static int MENU_SHOW_TRACK_INFO = 6;

    /**
     * Every added item carries the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. Nothing is added for an invalid index or when there is no
     * playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {

            boolean valid = playlist.isValidIndex(index);
            if (valid) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    // An index that yields no item still gets a generic header, but no track info
                    // entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a device with telephony.
                if (ringtoneAllowed && isPhone()) {
                    menu.add(REQUEST_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(REQUEST_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(REQUEST_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids for the cache commands, handled in onContextItemSelected next to the other groups.
     */
    final private static int CACHE_MENU_DOWNLOAD_AND_PLAY = 11;
    final private static int CACHE_MENU_DOWNLOAD = 12;
    final private static int CACHE_MENU_CANCEL_DOWNLOAD = 13;
    final private static int CACHE_MENU_PLAY = 14;
    final private static int CACHE_MENU_RESUME = 15;
    final private static int CACHE_MENU_PAUSE = 16;
    final private static int CACHE_MENU_STOP = 17;
    final private static int CACHE_MENU_RESTART = 18;
    final private static int CACHE_MENU_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index from onCreateContextMenu; -1 is left to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int category = menuItem.getGroupId();

        switch (category) {
            // Ringtones, alarms and notifications
            case REQUEST_RINGTONE:
                // Sound settings need two grants. Write-settings is asked for first when missing,
                // and onActivityResult then continues with the storage permission for the same
                // track.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case REQUEST_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case REQUEST_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;

            // Share
            case 4:
                // Shares the chosen track's text built by buildNowPlayingText, falling back to the
                // app name. A missing item or playlist shows an error instead of sharing.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Cache
            case CACHE_MENU_DOWNLOAD_AND_PLAY:
                // Queues a download of a downloadable, non-live item and attaches a pending PLAY
                // intent, so the service plays the track once the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both pending intents get their own request code from
                        // RequestCodes. Pending intents that differ only in extras would
                        // otherwise be treated as the same one, and the second would replace the
                        // first.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download is complete
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            // The playlist id, manager prefix, title and a pending load intent let
                            // the service find and reload this playlist when the download
                            // finishes, even after the activity is gone.
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145125_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio145125_PlaylistManager.createLoadIntent(this, "Radio145125_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly. When it isn't bound, a
                            // DOWNLOAD intent carrying the URI and the pending play intent starts
                            // the service instead.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145125");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, through the bound cache service when present and a
            // DOWNLOAD intent otherwise.
            case CACHE_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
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
            case CACHE_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the command does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrackAt with the chosen index.
            case CACHE_MENU_PLAY:
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145125");
                break;
            case CACHE_MENU_RESUME:
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145125");
                break;
            case CACHE_MENU_PAUSE:
                // Pause and stop are sent only when the service is on this list and the chosen row
                // is its current track, so a command on another row changes nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CACHE_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CACHE_MENU_RESTART:
                // Restart stops the track when it is the one playing, then resets its cached size
                // to 0 and redraws the list. When it is not playing and the cache service is not
                // bound, nothing happens.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(index), 0);
                    } else {
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the item's cached file through the bound service, or with a DELETE intent
            // when it isn't bound.
            case CACHE_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Show track info
            case MENU_SHOW_TRACK_INFO:
                // Stores the item and opens the loading dialog; onPrepareDialog then starts the
                // actual lookup for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Hold the action and track across the permission dialogs and system screens; -1 means nothing
     * is pending. Every path that finishes or declines a request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the action and track, then checks the storage permission. If it is missing, it shows
     * a rationale dialog when the platform asks for one, or requests the permission directly, and
     * the result comes back in onRequestPermissionsResult with the same request code. If it is
     * already granted, the sound is set at once.
     */
    private void requestRingtonePermission(int permissionRequest, int trackIndex) {

        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio145125.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            // Any button other than the positive one declines, clearing the
                            // pending request like the negative button does.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            // Permission has been granted
            switch (permissionRequest) {
                case REQUEST_RINGTONE:
                    setMediaSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setMediaSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setMediaSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; dismissing
        // the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the first grant result is checked, because each request asks for a single permission.
     * The pending values are cleared after every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen for changing this package's write-settings
     * permission. onActivityResult picks up the outcome under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private String statusText;

    private boolean canWriteSettings() {
        // Below API 23 no check is made and true is returned; from API 23 on,
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Declared volatile so a value written on one thread is seen on another. It is saved with the
     * instance state, and isNewHtml compares stream URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * Can be called from any thread. It ends the lookup state at once, then on the handler's
     * thread removes the loading dialog, builds the dialog texts from the item and the optional
     * stream info, and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // Stream details are used only when info is non-null and not the shared empty
                    // instance, which is compared by reference. For example, item title "Station"
                    // with song title "Song" gives "Station", two line breaks, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The remaining lines show current and
                        // unique listeners, peak, maximum and bitrate, each separated by the
                        // platform line separator.
                        trackInfoShoutcast =
                                new StringBuilder().append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                        .append(lineSep)
                                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                        .append(lineSep)
                                        .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                        .append(lineSep)
                                        .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                        .append(lineSep)
                                        .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the scroll so a new dialog opens at the top; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * True for a non-null value that differs from the last one stored in lastBadHtml; null gives
     * false.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Called only the first time an id is shown until removeDialog runs. The loading dialog is
     * removed after each use, so it is created again with a fresh cancel listener every time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running lookup and forgets its item; if no task exists,
                // nothing is done.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog =
                        builder.setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops
                                        // onSaveInstanceState from reopening the dialog after
                                        // recreation.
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

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the loading dialog it starts the lookup that suits the pending
     * item; each branch that starts a task or shows the result returns at once.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_LOADING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {

                    // A live stream whose URI differs from lastBadHtml is queried with
                    // MetadataFetchTask. Otherwise the info is shown without stream details.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.DownloadListener callback = new Radio145125$15(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoListener callback = new Radio145125$16(this, item);

                    // Assets are read from an opened file descriptor; any other item is treated as
                    // a stream and given to StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio145125/radio_playlist_40";
                            // A null or empty folder leaves just the file name. For example,
                            // folder "Radio145125/radio_playlist_40" and uri "a.mp3" give
                            // "Radio145125/radio_playlist_40/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show track info without extra metadata
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch. The spinner's removal is posted
                // so it runs after showDialog has finished preparing it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove spinner
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set. Each section's heading,
                // divider and text are shown when its value is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Kept apart from the permission request codes 1 to 3 so the settings result can't be mistaken
     * for one of them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                // Write-settings is checked again after the settings screen closes. If granted,
                // the same action continues with the storage permission; if not, the pending
                // request is dropped.
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }

            default:
        }

        // Every result, including REQUEST_WRITE_SETTINGS, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Only a TelephonyManager reporting PHONE_TYPE_NONE marks the device as not a phone; a
        // null manager counts as a phone.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that ringtones are only set on a phone. It then asks
     * SetRingtoneService to set the sound from the item and its folder, and the service reports
     * back through SetRingtoneReceiver.
     */
    private void setMediaSound(int index, int mediaType) {
        // Set ringtone, notification or alarm sound

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone, notification or alarm sound
                        Toast.makeText(Radio145125.this, getString(R.string.unable_to_set_live_stream, getSoundLabel(mediaType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio145125.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", mediaType);

                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(Radio145125.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio145125.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio145125.this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundLabel(int type) {
        // Only the three RingtoneManager types used by this activity are accepted; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Formats a share line. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A remote item has " " and its URI appended. With no title, only the URI is used.
     * A non-empty result is passed through R.string.listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {

        String nowPlayingText = "";
        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear= false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Artist, album and year appear inside the parentheses in that order,
                // comma-separated, so only the parts that are present are joined.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (nowPlaying.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += nowPlaying.uri;
                }
            } else {
                String fileName = nowPlaying.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = nowPlaying.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            // Play sends the playlist's current index, or 0 when there is no playlist. The index
            // may be -1 when the playlist has no current track, the value saveListState and share
            // also meet.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145125");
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
                // When the service plays this list, the previous and next buttons send its
                // actions. Otherwise only the local current index moves and the list is redrawn.
                // With no playlist, an error toast is shown.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first press selects ONE_TRACK.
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
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Acts only when the service plays this list. The status text is refreshed only while
     * trackTitleView is null, the time is shown, a progress update is scheduled while playing, and
     * play or pause is made visible.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    showTrackInfoStatus(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The pending update is removed before a new one is posted, so repeated
                        // calls keep a single one-second chain.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.action.LOAD", null, this, Radio145125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145125_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist that carries the folder, modes and id through its static
     * slot, and passes the resource array ids so it can expand them and save the result. The
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145125_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio145125/radio_playlist_40";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();

        Radio145125_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145125_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145125_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145125_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145125_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145125_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.action.SAVE", null, this, Radio145125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145125_playlist.json");
        // The manager takes the playlist through its static slot, so the slot is set before the
        // service is started.
        Radio145125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the results of load, expand and save requests coming from
     * Radio145125_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the new playlist to the service if it was already using this one
                boolean isActive = true;
                // && binds before ||, so the service stays active unless it is null or already
                // holds a different playlist. For example, a service with no playlist leaves
                // isActive true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isActive = false;
                }

                // A loaded playlist always starts with repeat off but keeps the current shuffle
                // mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio145125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service's current track is carried into the new playlist before the list
                    // is redrawn. The loaded playlist is then saved again through the manager.
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    requestPlaylistSave();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the new playlist to the service if it was already using this one
                boolean isActive = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isActive = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio145125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be a CacheState name, since valueOf throws otherwise.
                    // Only an expansion error stops the spinner.
                    CacheState status = CacheState.valueOf(statusText);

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

    /**
     * Updates the controls from AudioService broadcasts while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

                // STATE_CHANGED must carry a PlayerState name, since valueOf throws on a missing
                // or unknown value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state) {

                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            showTrackInfoStatus(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play and clears the status line unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();

                        setPlayPauseVisible(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackInfoStatus("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the list to show the playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's seek position updates the bar when there is one, and the time text
                // in either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Show current position in time terms
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);

                    // Show current position in time terms
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local variable hides the statusText field. An empty or missing text becomes
                // the no_track text. A non-empty text is blanked while the service is stopped and
                // the field shows something other than no_track.
                String statusText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio145125.this.statusText != null && !Radio145125.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                else {
                    statusText = getString(R.string.no_track);
                }

                showTrackInfoStatus(statusText);

            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // An error message replaces the status line; a broadcast without one changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackInfoStatus(message);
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
            // Both results are received and neither causes any action.
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise the
     * service's path for the name is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void stopBlinking() {
        // Blinking stops only when the time view exists. The time is then left visible, whatever
        // blink phase it was in.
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
        // The seek bar is looked up again because onStop clears the reference.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Keeps the current track of the service when the playlist is replaced by an equivalent one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * true means playing: pause is shown and play hidden. It is forced to false unless the service
     * plays this list, so another list's playback never shows the pause button.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (visible && isPlayingThisPlaylist()) {
            visible = true;
        }
        else {
            visible = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; one Toast is reused and gets each new text before it is
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio145125.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view if needed and writes the text only when the view exists.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showTrackInfoStatus(String text) {
        // The text is also kept in statusText, which is saved with the instance state and checked
        // by the Stopped and now-playing handlers before they clear the line.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
