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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so all list and control input lands in the
 * methods below.
 */
public class Radio145004 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared only in onDestroy, so
     * after onStop unbinds it still holds the reference from the last bind until a new connection
     * replaces it; calls on it here are guarded against null because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so those lifecycle methods depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. This stops onStart binding twice while a connection is pending. onStop clears
     * both whenever a bind had been requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when the field is
     * null, and onStop unregisters and nulls it, which keeps registrations paired with start and
     * stop calls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the same non-null-while-registered rule as audioServiceReceiver, for the playlist
     * manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Root of the track-info dialog layout, inflated once in onCreateDialog; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * The adapter is attached lazily by refreshList, so until a playlist has been applied
     * getAdapter() returns null and every reader here checks for that.
     */
    protected RecyclerView recycler;
    /**
     * The activity's playlist: built directly in onCreate for a non-expandable list, replaced by
     * the manager's playlist on LOADED or EXPANDED, and swapped for the service's own instance in
     * onServiceConnected when isSamePlaylist matches. It stays null until one of those happens.
     */
    private Playlist playlist;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, so changing navigation parents
        // is a resource edit rather than a code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio145004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created in onCreate; saveState reads the first fully visible row from it and
     * restoreListPosition scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * These three flags gate the ringtone, notification and alarm entries both when
     * onCreateContextMenu builds the menu and when onContextItemSelected handles a choice; while
     * they are false those entries are neither shown nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-row share entry of the context menu, while showShareOption
     * decides whether the toolbar share item is kept and pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareOption = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in each onStart; the intents and service fields set in
     * this class use the fixed player type 3 instead of this value.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Held only while needRefresh was true when the menu was built; showRefresh and hideRefresh
     * swap its action view between a progress spinner and none.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu calls
     * showRefresh again once refreshItem is found, and the flag is saved and restored with
     * instance state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only on paths
     * where the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it chooses between the
     * playlist-manager path (load, expand, save) and building the playlist straight from
     * resources.
     */
    private boolean playlistExpandable;
    private static boolean sStartEnabled = true;
    /**
     * Set in onCreate for a fresh launch not coming from the notification; whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configRetained;
    private MetadataLoader metadataLoader;
    /**
     * True while the track-info dialog should be on screen: set by showTrackInfo, cleared by the
     * dialog's OK and cancel listeners, and saved so onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog's scroll view, captured in onSaveInstanceState, replayed by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever showTrackInfo fills in a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's section texts; onPrepareDialog hides a section's
     * heading, divider and text whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the info context entry, saved as a parcelable so a
     * recreated activity restarts the fetch, and cleared by showTrackInfo, by cancelling the
     * progress dialog, or when an asset cannot be opened.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for pendingTrack; the progress dialog's cancel listener and onDestroy
     * cancel it with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved and restored under the "LastBad7Html" key; isNewBadHtml compares a live stream's URI
     * with it to decide whether that stream's metadata is fetched again.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first because it sets up the layout and toolbar that the
        // findViewById and setToolbarTitle calls below depend on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145004_activity_title);

        // The control bar is a ViewStub replaced by radio_controls; an inflated id of -1
        // (View.NO_ID) lets the inflated root keep its own id instead of taking one from the stub.
        final ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(-1);

            if (stub.inflate() == null) // If null, a new view was not created
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and kept in its field; a layout without one of these
        // buttons leaves the field null and that button simply gets no listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main since it is used without a null check;
        // setHasFixedSize tells it that adapter changes do not alter its own size, and the adapter
        // itself is attached later by refreshList.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // A new instance starts with stationId -1, so it takes the station from AppConfig; the
        // value is later used for the app-name fallback in share text.
        if (stationId == -1)
            stationId = AppConfig.getStationId(this);

        // Becomes true when the saved state shows the info dialog open or an info fetch in flight,
        // which makes the load below pass a maximum cache age of 0 instead of one day.
        boolean isRestoreOperation;

        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState; a key that is absent
            // yields false, null or 0.
            isRestoreOperation = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRestoreOperation;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
                isRestoreOperation = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved status text keeps the now-playing line visible across rotation
            // before the service reconnects and sends new text.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitleText(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            isRestoreOperation = false;

        boolean automatePlaylist = true;

        Intent startingIntent = getIntent();

        if (startingIntent != null)
        {
            // Only a fresh launch honours the "AutoPlayTrack" extra; on recreation the index is
            // forced to -1 so a rotation does not restart playback, and a launch from the
            // notification turns off automatic playback of track 0.
            autoPlayIndex = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            automatePlaylist = !startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start has no saved state and no "fromNotification" extra, so
        // autoPlayPending is true; a rotation or a notification tap gives false.
        autoPlayPending = savedInstanceState == null && automatePlaylist;

        // When the manager is already loading or expanding, no new request is sent here; its
        // finishing broadcast reaches the receiver that onStart registers.
        boolean alreadyExpanding = Radio145004_PlaylistManager.isLoadingOrExpanding(this);

        if (alreadyExpanding)
        {
            // Will run on configuration change. Don't add this if configuration change.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio145004_track_types,
                        R.array.Radio145004_track_files);
                // The refresh item is kept only when the list can be expanded.
                needRefresh = playlistExpandable;
            }

            // Already expanding
            if (Radio145004_PlaylistManager.isExpanding(this))
                // Show the animated refresh button
                showRefresh();
        }
        else
        {
            // Outside a running manager job the expandability is computed fresh; an expandable
            // list is loaded from the saved JSON, a fixed one is built in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145004_track_types,
                    R.array.Radio145004_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // Example: a fresh launch passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the
                // maximum age; a restore with the info dialog open or an info fetch pending passes
                // 0.
                loadPlaylist((showingTrackInfo || isRestoreOperation) ?
                        0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Just use this list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable path: the playlist is built from the four parallel resource
                // arrays under the asset folder. At this point both playlist and audioService are
                // null, so getShuffleMode yields SEQUENTIAL.
                expander.folder = "Radio145004/radio_playlist_2";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Radio145004_track_files,
                        R.array.Radio145004_track_titles,
                        R.array.Radio145004_track_descriptions,
                        R.array.Radio145004_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, so every instance of this activity builds a
                // playlist with the same id.
                configured.playlistId = getClass().getName();
                playlist = configured.build();

                // refreshList attaches the adapter now; audioService is still null here, so its
                // auto-play branch is skipped and onServiceConnected takes it over.
                refreshList();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Check the rotation of the device
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The display's rotation at creation time is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // Change colors to theme color
        applyColors(-1);
    }

    /**
     * A themeColor of -1 means derive the color from the toolbar theme attribute; any other value
     * is used as given, so a color whose int value is -1 cannot be passed in directly. The chosen
     * color tints the play, pause and stop icons and colors the track title and time text.
     */
    private void applyColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // A result of 0 means the toolbar theme attribute did not resolve; themeColor then
            // keeps its previous value, starting from its field initializer.
            if (themeToolbar != 0)
            {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeToolbar));
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        // themeTint starts as the theme color and is replaced by ThemeUtils.getTextColor for the
        // toolbar theme and that color whenever the theme resolves.
        this.themeTint = this.themeColor;

        // Theme
        int themeToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeToolbar != 0)
        {
            this.themeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeToolbar), this.themeColor);
        }

        // Set colors on built-in ImageView(s)
        android.widget.ImageView image = findViewById(R.id.play);

        // SRC_IN keeps each icon's alpha shape and replaces its pixels with the theme color.
        if (image != null)
            image.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.pause);

        if (image != null)
            image.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Set color on track title
        android.widget.TextView text = findViewById(R.id.track_title);

        if (text != null)
            text.setTextColor(this.themeColor);

        // Set color on current time
        text = findViewById(R.id.time_current);

        if (text != null)
            text.setTextColor(this.themeColor);

        image = findViewById(R.id.stop);

        if (image != null)
            image.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        // A toolbarColor of -1 means no toolbar color was found, so the control bar background is
        // left as it is; applyColors always runs, and a themeColor of -1 makes it derive the color
        // from the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            android.widget.LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyColors(themeColor);
    }

    private static String getEventName()
    {
        // Lower-casing "Radio" and appending the suffix yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists go back to the manager on restart: an EXPANDED cache state
        // starts a new expansion, SAVED reloads with a one-day maximum age, and any other state
        // changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            CacheState status = Radio145004_PlaylistManager.readStatus(this);

            if (status == CacheState.EXPANDED)
                expandPlaylist();

            else if (status == CacheState.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Binds and registers listeners once per start and then calls syncUi; on the first start
     * audioService is still null so syncUi does nothing, while after a stop and restart it works
     * on the reference from the previous bind until onServiceConnected replaces it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playback mode is re-read on every start so a change made elsewhere while stopped is
        // picked up.
        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Always use the start action to create the service
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later on the main thread in audioConnection.onServiceConnected, which is where the
            // UI and playlist are synchronised.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // All five service broadcasts go to one receiver, which distinguishes them by action
            // and ignores them unless the service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService arrive under these two actions after setAsSound
            // starts that service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // The manager's five outcomes share one receiver; NOT_LOADED leads to an expansion and
            // EXPANDED or ERROR_EXPANDING hide the refresh spinner.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Set the play and pause buttons
        syncUi();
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // List position, player state and current track go to the activity's preferences each time
        // it leaves the foreground, so restoreListPosition finds them on the next list refresh.
        saveState();

        configRetained = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // second write is not started alongside one in progress.
        if (playlistExpandable
            && !Radio145004_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save playlist in background
            savePlaylist();
        }

        if (syncTask != null)
        {
            // cancel(true) may interrupt the background work; the task's loops also check
            // isCancelled on each item.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding only after a bind was requested matters because unbindService throws
        // IllegalArgumentException for a connection that was never bound; both flags are cleared
        // so the next onStart binds again.
        if (serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear these in case the activity was returned to from the background
        titleView = null;
        seekBar = null;
        // hideRefresh also clears startProgressOnReady, so a stale spinner request does not carry
        // into the next start.
        hideRefresh();

        // Blinking starts again from onServiceConnected when the screen returns paused.
        stopBlinking();
        // Removes the progress updates posted on the time view so the runnable does not keep
        // polling while the activity is stopped.
        if (timeView != null)
            timeView.removeCallbacks(progressRunnable);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling keeps a late fetch result from reaching this destroyed instance; when
        // recreation follows, pendingTrack was already written to the Bundle by
        // onSaveInstanceState, so the new instance can start the fetch again.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework asked to retain state for a configuration change; onPause
        // clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending info fetch is stored so the recreated activity can restart it when its managed
        // progress dialog is prepared again.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is omitted and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty expander carrying folder, load mode, shuffle, repeat and id, gives it to the
     * manager as its current playlist, then asks the manager to fill it from the four resource
     * arrays and save the result to the JSON file. The outcome returns as PLAYLIST_EXPANDED or
     * ERROR, both of which hide the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio145004_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio145004/radio_playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();

        Radio145004_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio145004_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio145004_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio145004_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio145004_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145004_playlist.json");
        // With save-after-expanding set, the manager writes the file itself, which is why the
        // EXPANDED handler, unlike the LOADED one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the spinning refresh symbol
        showRefresh();
    }

    /**
     * A negative row, such as RecyclerView.NO_POSITION (-1) from a row being removed, is ignored;
     * otherwise the track plays and a "Play" analytics event is logged.
     */
    @Override
    public final void onItemClick(int rowIndex)
    {
        // Play a track
        if (rowIndex < 0)
            return;

        playTrack(rowIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145004");
    }

    /**
     * Moves this playlist's cursor, takes the item from the adapter rather than the playlist,
     * hands the playlist to the service and sends a play intent carrying the index. Nothing is
     * sent when there is no adapter item or no service reference.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Start a fresh title view
            titleView = null;

            // A service reference can outlive its binding after onStop; in that case the same play
            // intent is bound again and the UI sync is left to onServiceConnected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncUi();
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, then commits its enum name
     * synchronously under REPEAT_MODE in the shared "AudioActivity" preferences. A null or empty
     * message, as the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_EXTRA, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The shuffle mode is written onto the service's playlist object as well as this one, because
     * the service may hold a separate instance; the enum name is then committed under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist listFromService;

        if (audioService != null)
            listFromService = audioService.getPlaylist();

        else
            listFromService = null;

        if (listFromService != null)
            listFromService.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_EXTRA, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            // Precedence is this playlist's mode, then the service's, then SEQUENTIAL when neither
            // exists.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    void restoreListPosition()
    {
        // Reads the activity-private preferences written by saveState; a missing index defaults to
        // 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Runs only when the layout manager exists. Besides the list position it stores the playlist's
     * player state name and current index for the next start.
     */
    void saveState()
    {
        if (layoutManager != null)
        {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
            // visible, for example an empty list, so 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (showShareOption)
        {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the list can be expanded; a spinner requested before
        // the menu existed is started now that refreshItem is known.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressOnReady)
                showRefresh();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the superclass overload that takes the inflater, and its return
        // value becomes this method's result.
        result = true&&super.onCreateOptionsMenu(menuInflater, menu, true);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This entry only reports that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the list position first lets restoreListPosition keep the user's place
                // when the expanded playlist replaces the adapter's data.
                saveState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145004");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries count as handled only while a playlist exists; otherwise they
                // fall through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String text = "";

                // Share text prefers the live service: its now-playing text unless that is the "no
                // track" string, plus the current item's URI for a remote item. Example: now
                // playing "News" with remote URI u gives listening_to("News") + " " + u. Without
                // an active service, the playlist's current item is described instead.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                // When nothing could be described, the share text names the app for the current
                // station.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // The stop entry is reported handled even when no service reference exists and
                // nothing is sent.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            default:
                break;
        }

        // Items not handled above, including cases that left handled false, are passed to the
        // superclass.
        if (!handled)
            handled = handled||super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * True only when both service and playlist exist and the service's playlist is the same
     * playlist as this one; syncUi, setPlayButtons, the service receiver and prev or next use it
     * so playback of another playlist does not drive this screen.
     */
    private boolean isOwnPlaylistPlaying()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry stores the row index as its item id and the action as its group id, which
     * onContextItemSelected reads back. The info entry is added only when the row has an item, and
     * the ringtone entry also requires isPhone.
     */
    @Override
    public final void onCreateContextMenu(android.view.ContextMenu menu, int rowIndex)
    {
        Playlist list = playlist;

        if (list != null && list.isValidIndex(rowIndex))
        {
            AudioItem item = list.getItem(rowIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, rowIndex, 0,
                        R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhone())
            {
                menu.add(MENU_GROUP_RINGTONE, rowIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, rowIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, rowIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, rowIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the service position and writes it to the seek bar when one exists, or only to the
     * time text otherwise; a position of -1 shows "0:00". It then schedules itself again one
     * second later on the view it used.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int msec = audioService.getPosition();

                if (msec != -1)
                {
                    seekBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                }
                else
                {
                    seekBar.setProgress(msec);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.removeCallbacks(progressRunnable);
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                isTimeEnabled();

                int msec = audioService.getPosition();

                if (msec != -1)
                    setTimeText(TimeFormatter.format(msec));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * pendingPermissionRequest holds the menu group (1, 2 or 3) of a sound request in progress and
     * doubles as the permission request code; pendingTrackIndex holds the row. Both are -1 when
     * idle and are reset to -1 on each outcome of the permission chain.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The row index travels as the item id, so an id of -1 means no row and the choice goes to
        // the superclass.
        final int rowIndex = item.getItemId();

        if (rowIndex != -1)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                // Stores the item and shows the progress dialog; the actual fetch starts in
                // onPrepareDialog when the dialog is prepared.
                case MENU_GROUP_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(rowIndex);

                        if (audioItem != null)
                        {
                            pendingTrack = audioItem;
                            showDialog(AUDIO_INFO_DIALOG_ID);
                        }
                    }

                    break;

                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // Setting a sound needs two grants: from Android M on, the system
                        // write-settings grant through requestWriteSettings and onActivityResult
                        // with request code 50, then storage access through ensureWritePermission.
                        if (canWriteSettings())
                        {
                            ensureWritePermission(MENU_GROUP_RINGTONE, rowIndex);
                        }
                        else
                            requestWriteSettings(MENU_GROUP_RINGTONE, rowIndex);
                    }

                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(MENU_GROUP_NOTIFICATION, rowIndex);
                        }
                        else
                        {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION, rowIndex);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(MENU_GROUP_ALARM, rowIndex);
                        }
                        else
                            requestWriteSettings(MENU_GROUP_ALARM, rowIndex);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed)
                    {
                        // The row's description becomes the share text, falling back to the app
                        // name; a missing playlist or row item shows an error toast and sends
                        // nothing.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(rowIndex);

                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);

                                if (intent != null)
                                {
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;

                // Play
                case MENU_GROUP_PLAY:
                    // Play and play now behave the same way: playTrack with the row, then a "Play"
                    // analytics event.
                    playTrack(rowIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145004");

                    break;

                // Play now
                case MENU_GROUP_PLAY_NOW:
                    playTrack(rowIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145004");

                    break;

                // Download in background and play when done
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Only downloadable, non-live items are downloaded. A PLAY intent for the
                    // audio service with index, player type, playlist id, manager prefix and
                    // optional title is wrapped in a PendingIntent, together with a nested
                    // PendingIntent that reloads the playlist JSON, and given to the cache service
                    // to fire once the download finishes.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(rowIndex);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent takes its own code from RequestCodes so it
                                // does not match, and so replace, an earlier one with an equal
                                // intent.
                                int requestCode = RequestCodes.nextRequestCode();

                                Playlist pl = playlist;
                                int index = rowIndex;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

                                if (pl != null)
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", pl.id);

                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio145004_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);

                                Intent loadIntent = Radio145004_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio145004_playlist.json");

                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextRequestCode(),
                                        loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                                // Cache will start to download in the background
                                if (playPendingIntent != null)
                                {
                                    // A bound cache service gets the download queued directly;
                                    // otherwise the cache service is started with a DOWNLOAD
                                    // intent carrying the URI, the autoplay flag and the play
                                    // PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                            playPendingIntent);
                                    }
                                    else
                                    {
                                        Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);

                                        startService(serviceIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio145004");
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(rowIndex);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Plain download: the same downloadable, non-live check, with the
                                // autoplay flag false when the service has to be started by
                                // intent.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri);
                                else
                                {
                                    Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);

                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(rowIndex);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(rowIndex);

                        if (audioItem != null)
                        {
                            // Deleting the cached file goes to a bound cache service when there is
                            // one, otherwise through a DELETE intent to the cache service.
                            if (audioCacheService != null)
                                audioCacheService.deleteCache(audioItem.uri);
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause is sent only when the chosen row is the current track of this playlist
                    // inside the service; other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playing && playlist.isCurrentIndex(rowIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistStopped = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Stop follows the same rule: only the current track of this playlist in
                        // the service can be stopped from its row.
                        if (playlistStopped && playlist.isCurrentIndex(rowIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_AND_DELETE:
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistStopped = false;

                        // For the playing row, playback is stopped directly on the service and the
                        // cached size set to 0; for any other row only the size is zeroed, and
                        // only with a bound cache service. The list is redrawn only when one of
                        // these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(rowIndex), 0);
                            }

                            playlistStopped = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(rowIndex), 0);
                                playlistStopped = true;
                            }
                        }

                        if (playlistStopped)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Unknown groups return the superclass result at once and skip the handled =
                // true below.
                default:
                    // The superclass result is returned at once for unknown groups, bypassing the
                    // handled flag set below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
            handled = handled||super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Records the request, then checks storage access. Already granted: the group is mapped to a
     * RingtoneManager type and setAsSound runs at once, an unknown group does nothing, and the
     * pending fields are reset. Not granted: the request is made with the menu group as its code,
     * after a rationale dialog when the system asks for one, and finishes in
     * onRequestPermissionsResult.
     */
    private void ensureWritePermission(final int menuID, final int listIndex)
    {
        pendingPermissionRequest = menuID;
        pendingTrackIndex = listIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission))
            {
                // Show an explanation to the user, but ensure we call again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        /**
                         * This method will be invoked when a button in the dialog is clicked.
                         *
                         * @param dialog The dialog that received the click.
                         * @param which  The button that was clicked or the position
                         *               of the item clicked.
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // OK asks for the permission using the pending group as request
                                // code; cancel, any other button and dismissal all clear the
                                // pending request.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Radio145004.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Do nothing
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        /**
                         * This method will be invoked when the dialog is canceled.
                         *
                         * @param dialog The dialog that was canceled will be passed into the
                         *               method.
                         */
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        pendingPermissionRequest);
                // We will change the sound in the permission response callback below.
            }
        }
        else
        {
            switch(pendingPermissionRequest)
            {
                case MENU_GROUP_RINGTONE:
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument, while
     * dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener yesNesNoClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            // Explain why we need permission
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesNesNoClickListener)
            .setNegativeButton(android.R.string.cancel, yesNesNoClickListener)
            .setOnCancelListener(cancelListener).create().show();

    }

    /**
     * The request code is the menu group, so groups 1 to 3 map to ringtone, notification and alarm
     * types; an empty result array (cancelled request) or a denial sets nothing. Other codes go to
     * the superclass. The pending fields are reset for every request code, including ones passed
     * on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case MENU_GROUP_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            break;

            case MENU_GROUP_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
            }

            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, and on OK opens the system's write-settings screen for this app's package
     * with request code 50, which onActivityResult matches to continue the chain; cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettings(final int menuID, final int listIndex)
    {
        pendingPermissionRequest = menuID;
        pendingTrackIndex = listIndex;

        DialogInterface.OnClickListener yesNesNoClickListener
            = new DialogInterface.OnClickListener()
        {
            /**
             * This method will be invoked when a button in the dialog is clicked.
             *
             * @param dialog The dialog that received the click.
             * @param which  The button that was clicked or the position
             *               of the item clicked.
             */
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(intent, 50); //request code to handle return in onActivityResult()
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // do nothing
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            // Explain why we need permission
            .setMessage(getString(R.string.write_settings_permission_request));
            builder.setPositiveButton(android.R.string.ok, yesNesNoClickListener)
            .setNegativeButton(android.R.string.cancel, yesNesNoClickListener)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            /**
             * This method will be invoked when the dialog is canceled.
             *
             * @param dialog The dialog that was canceled will be passed into the
             *               method.
             */
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before Android M the write-settings permission is granted at install time, so no runtime
        // check is needed and true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // From M on, the user has to manually allow the write permission
            return android.provider.Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Called with fetched metadata; it clears the pending fetch first so the cancel listener and
     * onSaveInstanceState no longer see one in flight, then posts the UI work to the handler,
     * which runs it on the main thread whatever thread called.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just hidden, so the next info request
                    // builds it anew through onCreateDialog and onPrepareDialog.
                    removeDialog(AUDIO_INFO_DIALOG_ID);

                    // The check against ShoutcastInfo.empty() is by reference, so only the very
                    // object that call returns counts as empty.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String NL = System.getProperty("line.separator");

                        // Example: item title "Station" and song "Song" give "Station", two line
                        // separators, then "Song"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + NL + NL + info.getSongTitle();

                        else
                            trackInfoTitle = audioItem.title;

                        // Status reads online for any non-zero status and offline for 0, followed
                        // by current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + NL
                            + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + NL
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + NL
                            + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + NL
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their dialog sections are hidden, and
                    // the scroll offset resets to 0 for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null URI gives true; a null URI gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean badHTML = html != null
                && !html.equals(lastBadHtml);

        return badHTML;
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog discards them; the info view is inflated with no parent because the AlertDialog
     * hosts it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater
                    = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case AUDIO_INFO_DIALOG_ID:
                // Getting information dialog
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                dialog = progress;
                // Set options
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and removes the dialog only when
                // a task is pending.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(AUDIO_INFO_DIALOG_ID);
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

    /**
     * Runs before each showing. For track info it fills or hides each optional section from the
     * trackInfo strings; for the progress dialog it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo
                && trackInfoView != null)
            {
                TextView textView
                    = trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title falls back to the "no title" string instead of hiding the
                    // title section.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before layout the scroll
                        // view's content has no height and scrollTo would clamp the offset to 0.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        }

        else if (id == AUDIO_INFO_DIALOG_ID)
        {
            // Live streams get a MetadataFetchTask only for a URI that isNewBadHtml accepts,
            // otherwise the dialog opens with empty info and no fetch. Other items use
            // AssetInfoTask for assets or StreamInfoTask with the URI.
            final AudioItem currentAudioItem = pendingTrack;

            if (currentAudioItem != null)
            {
                if (currentAudioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(currentAudioItem.uri))
                    {
                        pendingTrack = currentAudioItem;
                        MetadataFetchTask.DownloadListener listener = new ResolveTrackInfoListener(this, currentAudioItem);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(currentAudioItem.uri);
                    }
                    // Do not show progress again
                    else
                        showTrackInfo(currentAudioItem, ShoutcastInfo.empty());
                }
                else
                {
                    pendingTrack = currentAudioItem;
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, currentAudioItem);

                    if (currentAudioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try
                        {
                            // Always use forward slash for assets
                            String filename = currentAudioItem.uri;
                            // Asset paths join the playlist folder and the item URI with a forward
                            // slash. Example: folder "Radio145004/radio_playlist_2" and URI
                            // "a.mp3" open "Radio145004/radio_playlist_2/a.mp3"; an empty folder
                            // leaves the URI alone.
                            String mp3Folder = playlist != null ? playlist.folder : "Radio145004/radio_playlist_2";

                            if (mp3Folder != null
                                    && !"".equals(mp3Folder))
                                filename = mp3Folder + "/" + filename;

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        }

                        catch (IOException e)
                        {
                            // If the asset is missing, the fetch is abandoned: the progress
                            // dialog is removed and a toast says the info could not be had.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoUnavailableRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(currentAudioItem.uri);
                    }
                }
            }

            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With no pending track, the dialog is removed in a posted step so the
                        // removal runs after the showDialog call that is preparing it has
                        // returned.
                        removeDialog(AUDIO_INFO_DIALOG_ID);
                    }
                });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the write-settings screen opened in requestWriteSettings;
        // with the grant present and both pending values set, the chain continues to the storage
        // check, otherwise the pending request is cleared.
        if (requestCode == 50)
        {
            // Check if the write permission has been granted
            if (canWriteSettings())
            {
                int requestToSendBack = pendingPermissionRequest;
                int itemToModify = pendingTrackIndex;

                if (requestToSendBack != -1 && itemToModify != -1)
                    ensureWritePermission(requestToSendBack, itemToModify);
            }
            // Permission not granted
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        // Type PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Errs on the side that we are using a phone (if tm is null)
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int rowIndex, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(rowIndex)
                        ? playlist.getItem(rowIndex) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Radio145004.this,
                                getString(R.string.unable_to_set_live_stream, mediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String mediaTypeName(int type)
    {
        String mediaTypeName;

        // Only the three RingtoneManager types used by the sound entries are mapped; any other
        // value throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                mediaTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                mediaTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                mediaTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return mediaTypeName;
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and is
        // treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "T", composer "C" and performer "P" give "T (C, P)", followed by a space and
     * the URI when it is shareable. Without a title, only the URI is used. A non-empty result
     * passes through R.string.listening_to; otherwise "" is returned.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = null;

        if (audioItem != null)
        {
            text = audioItem.title;

            if (text != null && text.length() > 0)
            {
                boolean isClassical;

                // artist, album and year fill the composer, conductor and performer slots, joined
                // with ", " in that order and skipping empty ones. Example: no artist, album "A"
                // and year "Y" give "T (A, Y)".
                String composer = audioItem.artist;
                String conductor = audioItem.album;
                String performer = audioItem.year;
                boolean hasComposer;

                if (composer != null && composer.length() > 0)
                    hasComposer = true;
                else
                    hasComposer = false;

                boolean hasConductor;

                if (conductor != null && conductor.length() > 0)
                    hasConductor = true;
                else
                    hasConductor = false;

                boolean hasPerformer;

                if (performer != null && performer.length() > 0)
                    hasPerformer = true;
                else
                    hasPerformer = false;

                isClassical = hasComposer || hasConductor || hasPerformer;

                if (isClassical)
                {
                    text += " (";

                    if (hasComposer)
                    {
                        text += composer;

                        if (hasConductor)
                            text += ", " + conductor;

                        if (hasPerformer)
                            text += ", " + performer;
                    }

                    else if (hasConductor)
                    {
                        text += conductor;

                        if (hasPerformer)
                            text += ", " + performer;
                    }

                    else if (hasPerformer)
                        text += performer;

                    text += ")";
                }

                // Remote items also carry their URI so the shared text points at the stream.
                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += audioItem.uri;
                }
            }

            else
            {
                // Without a title the URI alone is described, and a null URI ends as the empty
                // string.
                text = audioItem.uri;

                if (text != null && text.length() > 0)
                    text = audioItem.uri;
            }
        }

        if (text == null)
            text = "";

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist, then logs a "Play" event.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145004");
                }
            }

            else if (id == R.id.pause)
            {
                // Pause and stop are plain intents to the service; without a service reference the
                // tap does nothing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only this playlist's cursor moves and the list is redrawn, with no
                // playback started.
                if (isOwnPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (id == R.id.next)
            {
                // Next mirrors previous, using a manual advance on the local playlist when the
                // service is on another playlist.
                if (isOwnPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (id == R.id.indicator_shuffle)
            {
                // The toggle only knows two states: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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
     * When the menu is not built yet the request is only remembered in startProgressOnReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
        }
        else
            startProgressOnReady = true;
    }

    private void hideRefresh()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        startProgressOnReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only while
     * titleView is null, so text set by the receivers is not overwritten on each sync. The
     * progress runnable is posted only while playing, and only once setTimeText has found the time
     * view.
     */
    void syncUi()
    {
        if (audioService != null)
        {
            if (isOwnPlaylistPlaying())
            {
                if (audioService.isActive())
                {
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());

                    int seek = audioService.getPosition();

                    if (seek != -1)
                        setTimeText(TimeFormatter.format(seek));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        if (timeView != null)
                            timeView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                    setTimeText("0:00");

                setPlayButtons(audioService.isPlaying());
            }
        }
    }

    // Stop blinking the time and leave it visible
    private void stopBlinking()
    {
        // Stopping mid-blink can leave the time invisible, so it is made visible again here.
        if (blinkHandler != null && timeView != null)
        {
            blinkHandler.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    // Takes over the service's current track position for a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist does not match the activity's but is the same playlist as
        // the new one, the service's position carries over: its index when its item equals the
        // service's current item, otherwise the new list is searched by item and then by URI.
        // Example: service at index 4 with that item current gives the new list index 4. A service
        // on a different playlist makes the method return untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches((Object)playlist))
                {
                    // Wait until the next playlist or selected track
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem lastAudioItem = audioService.getCurrentItem();

                        if (lastAudioItem != null)
                        {
                            index = newPlaylist.indexOf(lastAudioItem);

                            if (index == -1)
                                // In case the resource name is used two different ways
                                // in the playlist.
                                index = newPlaylist.indexOf(lastAudioItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Player state is copied and the new playlist handed to the service, whether or
                // not the index was carried over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isSeekEnabled()
    {
        return false;
    }

    private static boolean isTimeEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. The STATE_CHANGED state
     * string goes through PlayerState.valueOf, which throws for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isOwnPlaylistPlaying())
                return;

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Playing refreshes the whole control bar and makes sure the time is visible.
                    case Playing:
                        isSeekEnabled();
                        isTimeEnabled();
                        syncUi();
                        setPlayButtons(true);
                        stopBlinking();

                        break;

                    // Preparing shows the new track's text and the pause button and resets the
                    // progress to 0.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        setPlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and blinks the time to signal that playback can
                    // resume.
                    case Paused:
                        setPlayButtons(false);

                        // Blink the time so user knows we are still on
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }

                        break;

                    // Stopped resets progress and time, shows the play button, and clears the
                    // title unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        setPlayButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts update the seek bar and time text, or only the time text
                // without a seek bar; a missing position counts as 0.
                if (seekBar != null)
                {
                    int seek = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                }

                else
                {
                    isTimeEnabled();
                    int seek = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek));
                }
            }

            else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String title = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string; when the service is stopped and the
                // title is not already "no track", the title is blanked instead.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false)
                    title = "";

                setTitleText(title);
            }

            else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message when one is supplied.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's outcomes: LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist is replaced. It is true when the service exists
                // and either has no playlist or has the same playlist as the old one. Example: no
                // service gives false, a service with no playlist gives true.
                boolean forThisService = !(audioService == null
                        || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Shuffle mode should not change during this handler
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is captured before playlist changes because getShuffleMode reads it from
                // the playlist field; repeat is forced to OFF for the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio145004_PlaylistManager.getCurrentPlaylist();
                boolean playlistLoaded = newPlaylist != null;

                if (playlistLoaded)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    // A freshly loaded list is saved back through the manager, and the UI, with
                    // its paused blink, is synced to the service.
                    savePlaylist();

                    if (forThisService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isTimeEnabled();
                    syncUi();

                    // Blink the time so user knows we are still on
                    if (audioService != null
                            && isOwnPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }

                    isCachingEnabled();
                }
            }

            else if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist
                expandPlaylist();
            }

            else if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as for LOADED, minus the save, which the manager performs
                // itself after expanding.
                boolean forThisService = !(audioService == null
                        || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Shuffle mode should not change during this handler
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio145004_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (forThisService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefresh();
            }

            else if (!"com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs handling here, since it is the error that leaves a
                // spinner running; saving and loading errors return without changes.
                String stringStatus = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");

                if (stringStatus != null)
                {
                    CacheState status = CacheState.valueOf(stringStatus);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        Radio145004 playlistRef;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a worker thread, reconciling the cache records of every playlist item with
            // the files on disk and with the service's playback state, and returns whether any row
            // needs redrawing.
            boolean updateUI = false;
            Playlist playlist = playlistRef.playlist;

            if (playlist != null && playlistRef.audioCacheService != null)
            {
                boolean CacheAudio = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                if (playlistRef.audioService != null)
                {
                    boolean isOwnPlaylist = playlistRef.playlist.isSamePlaylist(playlistRef.audioService.getPlaylist());

                    AudioItem serviceItem =
                            isOwnPlaylist ?
                            playlistRef.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Stops early once the task is cancelled.
                    int i = 0, size = playlistRef.playlist.size();

                    for (; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlistRef.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String resourceName = audioItem.uri;
                            // samePlaylist is true when this row is the service's current item;
                            // with another playlist playing, the comparison is against
                            // AudioItem.empty().
                            boolean samePlaylist = audioItem.isSameAs(serviceItem);

                            if (playlistRef.audioCacheService.hasItem(resourceName))
                            {
                                CacheItem cacheItem = playlistRef.audioCacheService.getItem(resourceName);

                                if (cacheItem.cached)
                                {
                                    // With caching disabled fileExists is false, so every item
                                    // marked cached has its flag cleared.
                                    boolean fileExists = CacheAudio
                                            && playlistRef.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(playlistRef.audioCacheService.getPath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        playlistRef.audioCacheService.setFlag(resourceName, false);
                                        updateUI = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record becomes cached when its file exists and
                                    // falls back to state NONE when it does not; either way the
                                    // row is redrawn.
                                    boolean fileExists = CacheAudio
                                            && playlistRef.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(playlistRef.audioCacheService.getPath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        playlistRef.audioCacheService.setFlag(resourceName, true);
                                    }
                                    else
                                    {
                                        playlistRef.audioCacheService.setStatus(resourceName, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With prefetch enabled, queued items that are downloadable and
                                // not live are downloaded now.
                                if (prefetch && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream())
                                        playlistRef.audioCacheService.download(audioItem.uri);
                                }

                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current item of this playlist.
                                    if (!isOwnPlaylist
                                            || !samePlaylist)
                                    {
                                        playlistRef.audioCacheService.setStatus(resourceName, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused the loop moves on
                            // without marking a change.
                            if (isOwnPlaylist && samePlaylist)
                            {
                                if (playlistRef.audioService.isPlaying())
                                {
                                    if (playlistRef.audioService.isStreaming())
                                        playlistRef.audioCacheService.setStatus(resourceName, CacheItem.CacheState.STREAMING);

                                    else
                                        playlistRef.audioCacheService.setStatus(resourceName, CacheItem.CacheState.PLAYING);
                                }
                                else if (playlistRef.audioService.isPaused())
                                    playlistRef.audioCacheService.setStatus(resourceName, CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                updateUI = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without an audio service only the file checks run; playback states are left
                    // alone.
                    int i = 0, size = playlistRef.playlist.size();

                    for (; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlistRef.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String resourceName = audioItem.uri;

                            if (playlistRef.audioCacheService.hasItem(resourceName))
                            {
                                CacheItem cacheItem = playlistRef.audioCacheService.getItem(resourceName);

                                if (cacheItem.cached)
                                {
                                    boolean fileExists = CacheAudio
                                            && playlistRef.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(playlistRef.audioCacheService.getPath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        playlistRef.audioCacheService.setFlag(resourceName, false);
                                        updateUI = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = CacheAudio
                                            && playlistRef.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(playlistRef.audioCacheService.getPath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        playlistRef.audioCacheService.setFlag(resourceName, true);
                                    }
                                    else
                                    {
                                        playlistRef.audioCacheService.setStatus(resourceName, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (playlistRef.playlist != null)
            {
                AudioCacheService service = playlistRef.audioCacheService;
            }

            return updateUI;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean update = (Boolean) result;

            // The list is redrawn only for a true result from a task that was not cancelled.
            if (!isCancelled()
                    && update)
            {
                if (playlistRef.recycler != null)
                {
                    RecyclerView.Adapter adapter = playlistRef.recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means no pending auto-play index; onServiceConnected and refreshList reset it to -1 once
     * used.
     */
    private int autoPlayIndex = -1;
    int stationId = -1;
    /**
     * Looked up only in the Stopped branch and cleared in onStop; while null, position updates go
     * to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the progress runnable posts on it when there is no seek bar.
     */
    private TextView timeView;
    /**
     * Found lazily by setTitleText; null also tells syncUi to write the service's now-playing
     * text.
     */
    private TextView titleView;
    /**
     * Last title text written, recorded even when the title view is missing, so
     * onSaveInstanceState can keep it.
     */
    private String statusText;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeTint = -536870913;

    private boolean blinkState = false;

    /**
     * Each tick of the timer flips the time view between visible and invisible using blinkState;
     * stopBlinking forces it back to visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                if (blinkState)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the binder's serviceReference; the cache file
            // "audio_cache.dat" is selected before "Radio145004_cache.dat" is merged into it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145004_cache.dat");

            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service clears the bound flag and the metadata loader.
            cacheBound = false;
            metadataLoader = null;

            isCachingEnabled();
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Syncs the UI, starts the blink when the service is paused on this playlist,
            // reconciles playlists, then handles any pending auto-play.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            isTimeEnabled();
            syncUi();

            // Blink the time so user knows we are still on
            if (audioService != null
                    && isOwnPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null
                    && audioService != null)
            {
                // Load the current playlist
                Playlist playlistList = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist is adopted, so activity,
                // adapter and service share one instance with one cursor; an empty or absent one
                // is replaced by this playlist. A different non-empty playlist is left in place.
                if (playlistList != null
                        && playlistList.size() != 0)
                {
                    if (playlist.isSamePlaylist(playlistList))
                    {
                        playlist = playlistList;
                        audioService.playerType = 3;

                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(playlistList);
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }

                // Auto-play follows the same rule as refreshList: play when the service is
                // stopped, or paused on a different playlist; a service playing anything, or
                // paused on this playlist, is left alone.
                isCachingEnabled();

                // As in refreshList, playback starts only when the service is stopped, or paused on
                // a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist());

                // Are we a playlist loaded from the intent?
                if (autoPlayIndex >= 0)
                {
                    // Auto-play the playlist
                    if (canAutoPlay)
                        playTrack(autoPlayIndex);
                    // The explicit index is consumed whether or not it played, so a later
                    // reconnection does not replay it.
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; serviceBindRequested stays set, so onStart does not
            // bind again while the existing connection waits for the service to come back.
            serviceBound = false;
        }
    };

    private void setTimeText(String positionText)
    {
        // The view is looked up on first use after onStop has cleared the cached references.
        if (timeView == null)
            timeView = findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(positionText);
    }

    private void setTitleText(String text)
    {
        // The text is recorded before the view lookup so it is kept even when the layout has no
        // title view.
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void setPlayButtons(boolean playing)
    {
        // Only show the pause button if we know we are still playing
        playing = playing && isOwnPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than the given age; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long cacheExpireTimeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.LOAD",
                null, this, Radio145004_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145004_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpireTimeMillis);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as both listeners and the radio row
     * layout; later calls only swap its playlist. It then restores the saved scroll position and
     * handles pending auto-play.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio145004));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Play the selected track
        if (playlist != null
                && audioService != null)
        {
            // Auto-play runs only with both a playlist and a service. Example: AutoPlayTrack 2
            // with the service stopped plays track 2; with the service playing, nothing plays but
            // the index is still consumed. Without a service the method returns early and
            // onServiceConnected takes over.
            if (autoPlayIndex >= 0)
            {
                boolean compatible = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused()
                            && !compatible)
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean compatible = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused()
                            && !compatible)
                {
                    playTrack(0);
                }
            }
            else
                return;

            // Reached after either auto-play branch, so a played explicit index also stops the
            // default track 0 from starting later.
            autoPlayPending = false;
        }
    }

    /**
     * The manager reads the playlist through the static setCurrentPlaylist, so it must be set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.SAVE",
                null, this, Radio145004_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145004_playlist.json");

        Radio145004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One Toast is reused so rapid taps replace its text rather than queueing separate toasts;
     * empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle choices go to this named preferences file, while list position and
        // player state go to the activity-private preferences.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String REPEAT_MODE_EXTRA = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_EXTRA = "PLAYLIST_MODE";

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int AUDIO_INFO_DIALOG_ID = 3;

    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Group ids identify the chosen action in onContextItemSelected, so they must stay distinct.
     */
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_STOP_AND_DELETE = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
}
