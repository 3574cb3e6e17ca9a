/*
 * Runs a single radio screen: it shows one fixed playlist in a RecyclerView and drives playback by
 * binding to AudioService and sending it intents, while a connection to AudioCacheService, when
 * bound, tracks downloaded copies of tracks. The playlist either comes straight from string-array
 * resources or, when those arrays need expansion, from Radio145009_PlaylistManager, which loads,
 * expands and saves a JSON file and reports back through local broadcasts that
 * PlaylistManagerReceiver turns into the activity's playlist. Service state reaches the controls
 * through AudioServiceReceiver broadcasts and a one-second progress runnable, with binding and
 * receiver registration done in onStart and undone in onStop. Ringtone-style context actions run a
 * two-step permission flow held in pendingRequestCode and pendingRequestItem, and track details
 * are fetched by background tasks and shown through managed dialogs 2 and 3.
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
import android.support.v7.app.AlertDialog;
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

public class Radio145009 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background colour handed over by onToolbarSwatchReady and painted behind the music controls;
     * it is only written when that callback reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * written to the saved state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * The three receiver fields double as registration flags: onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and nulls the field, so
     * register and unregister calls stay paired across repeated start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop so a running reconciliation pass does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, created in onCreateDialog for id 2; onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are filled by setTrackInfo, written to the saved-state bundle
     * and read back in onCreate, so dialog 2 can be rebuilt with the same text after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable, and in onCreate a non-null value counts like an open info dialog, which makes
     * the playlist load with a maximum age of 0 instead of one day.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by hasChangedHtml; a live stream whose uri equals this value
     * gets empty station info at once instead of a new metadata fetch. Declared volatile so a
     * write from any thread is visible to the UI thread's check.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded; it chooses between the
     * PlaylistManager route and building the playlist directly, and it also gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
     * or updateAdapter first has both a service and a playlist plays track 0 if the service is
     * free, then clears it so playback is started at most once.
     */
    private boolean autoStartPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; the refresh animation helpers fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is available, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable, because only then can a refresh re-run the expansion.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; onPrepareDialog only fills that dialog when
     * it is set, and both its OK button and cancelling clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist object; it can be replaced by the PlaylistManager's shared
     * playlist or by the service's playlist when both describe the same list, so other code must
     * not keep a stale reference to it.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fetches it from AppConfig; used only to pick the application name
     * for share text.
     */
    int stationId = -1;
    /**
     * Both stay -1 while no ringtone request is pending; otherwise they carry the request type (1
     * ringtone, 2 notification, 3 alarm) and the playlist position across the storage-permission
     * dialog and the system settings screen, and each path out of that flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only when the
     * connection callback arrives; onStop unbinds when either is set, so a bind whose callback has
     * not come yet is still released, and onStart skips binding while either is set so only one
     * bind is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the time label alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate, from the default display when one is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh creation
     * so a rotation does not replay it; it takes priority over autoStartPending and is reset to -1
     * once used.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; because get() can yield
            // null, every later use of audioService checks for null first.
            Radio145009.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio145009.this.serviceBound = true;
            Radio145009.isLiveRadio();
            // Brings title, time and buttons up to date with whatever the service is already
            // doing, and restarts the blinking time if this playlist is paused.
            Radio145009.this.updatePlaybackUi();
            if (Radio145009.this.audioService != null && Radio145009.this.isPlayingThisPlaylist() && Radio145009.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio145009.this.startTimeBlink();
            }
            // Reconciles the two playlists: if the service holds a non-empty playlist that is the
            // same list, the activity adopts the service's object, keeping its current index and
            // state; if the service has none or an empty one, it receives the activity's playlist.
            // When the service holds a different non-empty playlist, neither branch runs and each
            // side keeps its own.
            if (Radio145009.this.playlist != null && Radio145009.this.audioService != null) {
                Playlist servicePlaylist = Radio145009.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio145009.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio145009.this.playlist = servicePlaylist;
                        Radio145009.this.audioService.playerType = 3;
                        // isCachingEnabled returns false, so setAutoStart is given false here as
                        // in every other call in this class.
                        Radio145009.this.audioService.setAutoStart(Radio145009.isCachingEnabled());
                        Radio145009.isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio145009.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio145009.this.audioService.setPlaylist(Radio145009.this.playlist);
                    Radio145009.this.audioService.playerType = 3;
                    Radio145009.this.audioService.setAutoStart(Radio145009.isCachingEnabled());
                }
                Radio145009.isCachingEnabled();
                // Playback may start only when the service is idle or paused on a different list.
                // Example: stopped gives true; paused on another playlist gives true; paused on
                // this playlist gives false, so a paused track is not replaced; playing anything
                // gives false because neither condition holds.
                boolean canStart = Radio145009.this.audioService.isStopped() || (Radio145009.this.audioService.isPaused() && !Radio145009.this.playlist.isSamePlaylist(servicePlaylist));
                // An explicit auto-play index wins over the plain auto-start; the return skips the
                // auto-start block, and both flags are cleared even when canStart was false, so a
                // later reconnection cannot start playback unexpectedly.
                if (Radio145009.this.autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        Radio145009.this.playTrack(Radio145009.this.autoPlayTrackIndex);
                    }
                    Radio145009.this.autoPlayTrackIndex = -1;
                    Radio145009.this.autoStartPending = false;
                    return;
                }
                // Fresh launch without an index: begins at track 0, subject to the same canStart
                // rule, and clears the flag either way.
                if (Radio145009.this.autoStartPending) {
                    if (canStart) {
                        Radio145009.this.playTrack(0);
                    }
                    Radio145009.this.autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept, so code that
            // checks it for null can still reach the last service object.
            Radio145009.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Picks the shared cache file first and then merges this screen's own cache file into
            // it; the order of the two calls is kept as shown.
            Radio145009.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio145009.this.cacheServiceBound = true;
            Radio145009.this.audioCacheService.selectCache("audio_cache.dat");
            Radio145009.this.audioCacheService.loadAndMerge("Radio145009_cache.dat");
            Radio145009.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio145009.this.cacheServiceBound = false;
            // Drops the metadata loader together with the cache connection.
            Radio145009.this.metadataLoader = null;
            Radio145009.isCachingEnabled();
        }
    };
    /**
     * Each run swaps the time label's visibility and flips timeBlinkVisible, so repeated runs from
     * the BlinkTimer make the elapsed time flash; it does nothing while the label has not been
     * looked up yet.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio145009.this.timeCurrentView != null) {
                if (Radio145009.this.timeBlinkVisible) {
                    Radio145009.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio145009.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio145009.this.timeBlinkVisible = !Radio145009.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time from the service and, while it is playing, re-posts itself one
     * second later. The pending copy is removed before each re-post so only one stays queued. A
     * position of -1 means the service has none, and the label reads 0:00; for example 125000
     * would be formatted by TimeFormatter instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio145009.this.audioService != null) {
                if (Radio145009.this.seekBar != null) {
                    int seekPos = Radio145009.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Radio145009.this.seekBar.setProgress(seekPos);
                        Radio145009.this.setTimeText(Radio145009.formatTime(seekPos));
                    } else {
                        // ProgressBar clamps progress to its range, so -1 leaves the bar at its
                        // start.
                        Radio145009.this.seekBar.setProgress(seekPos);
                        Radio145009.this.setTimeText("0:00");
                    }
                    if (Radio145009.this.audioService.isPlaying()) {
                        Radio145009.this.seekBar.removeCallbacks(Radio145009.this.progressUpdater);
                        Radio145009.this.seekBar.postDelayed(Radio145009.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the runnable is posted on the time label instead, so stopping
                // it in onStop means removing callbacks from timeCurrentView.
                Radio145009.isLiveRadio();
                int seekPos = Radio145009.this.audioService.getPosition();
                if (seekPos != -1) {
                    Radio145009.this.setTimeText(Radio145009.formatTime(seekPos));
                } else {
                    Radio145009.this.setTimeText("0:00");
                }
                if (Radio145009.this.audioService.isPlaying()) {
                    Radio145009.this.timeCurrentView.removeCallbacks(Radio145009.this.progressUpdater);
                    Radio145009.this.timeCurrentView.postDelayed(Radio145009.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Takes the PlaylistManager's five broadcasts: loaded, not loaded, expanded, saved and error.
     * The loaded and expanded cases read the finished list from the manager's static shared
     * playlist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because isSamePlaylist must compare
                // the service's list with the playlist the activity had until now. Example: the
                // service holds this screen's old list, so shouldPlay is true and the service
                // later receives the reloaded list; had it been playing another screen's list, it
                // would be left alone.
                boolean shouldPlay = Radio145009.this.audioService != null && (Radio145009.this.audioService.getPlaylist() == null || Radio145009.this.audioService.getPlaylist().isSamePlaylist(Radio145009.this.playlist));
                // Repeat mode is reset to OFF on every load, while the shuffle mode is carried
                // over from the current playlist or service.
                Playlist.RepeatMode defaultRepeatMode = Radio145009.getInitialRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio145009.this.getShuffleMode();
                Playlist sharedPlaylist = Radio145009_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio145009.this.playlist = sharedPlaylist;
                    Radio145009.this.playlist.repeatMode = defaultRepeatMode;
                    Radio145009.this.playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its playing position in the new list before the
                    // adapter is switched to it.
                    Radio145009.this.syncServicePlaylist(Radio145009.this.playlist);
                    Radio145009.this.updateAdapter();
                    // Only the loaded case saves here; the expanded case relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends, so the manager saves
                    // right after expanding.
                    Radio145009.this.savePlaylist();
                    if (shouldPlay) {
                        Radio145009.this.audioService.setPlaylist(Radio145009.this.playlist);
                        Radio145009.this.audioService.playerType = 3;
                    }
                    Radio145009.isPodcast();
                    Radio145009.isLiveRadio();
                    Radio145009.this.updatePlaybackUi();
                    if (Radio145009.this.audioService != null && Radio145009.this.isPlayingThisPlaylist() && Radio145009.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio145009.this.startTimeBlink();
                    }
                    Radio145009.isCachingEnabled();
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                Radio145009.this.expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same order rule as the loaded case applies: shouldPlay is captured before
                // the playlist is replaced.
                boolean shouldPlay = Radio145009.this.audioService != null && (Radio145009.this.audioService.getPlaylist() == null || Radio145009.this.audioService.getPlaylist().isSamePlaylist(Radio145009.this.playlist));
                Playlist.RepeatMode defaultRepeatMode = Radio145009.getInitialRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio145009.this.getShuffleMode();
                Playlist sharedPlaylist = Radio145009_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio145009.this.playlist = sharedPlaylist;
                    Radio145009.this.playlist.repeatMode = defaultRepeatMode;
                    Radio145009.this.playlist.shuffleMode = shuffleMode;
                    Radio145009.this.syncServicePlaylist(Radio145009.this.playlist);
                    Radio145009.this.updateAdapter();
                    if (shouldPlay) {
                        Radio145009.this.audioService.setPlaylist(Radio145009.this.playlist);
                        Radio145009.this.audioService.playerType = 3;
                    }
                    Radio145009.isCachingEnabled();
                }
                // Runs even when the shared playlist is null, so a finished expansion always ends
                // the spinner.
                Radio145009.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for a status name it does
                        // not know. Of the known errors, only a failed expansion stops the refresh
                        // animation, because only expansion starts it.
                        switch (CacheState.valueOf(statusName)) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Radio145009.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so playback
     * started from another screen never changes this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio145009.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws a NullPointerException if the state extra is missing and
                    // an IllegalArgumentException for an unknown name.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // A new track is starting: its title is taken from the service, the pause
                        // button is shown, blinking stops and the time returns to 0:00 until
                        // positions arrive.
                        case Preparing:
                            if (Radio145009.this.audioService != null) {
                                Radio145009.this.setTrackTitle(Radio145009.this.audioService.getNowPlayingText());
                            }
                            Radio145009.this.updatePlayPauseButtons(true);
                            Radio145009.this.stopTimeBlink();
                            if (Radio145009.this.seekBar != null) {
                                Radio145009.this.seekBar.setProgress(0);
                            }
                            Radio145009.this.setTimeText("0:00");
                            break;
                        // The title is blanked unless it already shows the no_track message, so
                        // that message stays visible after a stop.
                        case Stopped:
                            Radio145009.this.resetSeekBar();
                            Radio145009.this.updatePlayPauseButtons(false);
                            Radio145009.this.stopTimeBlink();
                            if (Radio145009.this.statusText != null && !Radio145009.this.statusText.equals(Radio145009.this.getString(R.string.no_track))) {
                                Radio145009.this.setTrackTitle("");
                            }
                            break;
                        // Recomputes title and time from the service, then shows the pause button
                        // and makes the time steady.
                        case Playing:
                            Radio145009.isPodcast();
                            Radio145009.isLiveRadio();
                            Radio145009.this.updatePlaybackUi();
                            Radio145009.this.updatePlayPauseButtons(true);
                            Radio145009.this.stopTimeBlink();
                            break;
                        // The play button returns and the time starts flashing to mark the pause.
                        case Paused:
                            Radio145009.this.updatePlayPauseButtons(false);
                            Radio145009.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so per-track playing indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = Radio145009.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                    // Uses the position carried in the broadcast, default 0, instead of asking the
                    // service, and writes it to the seek bar when one exists and to the time label
                    // in both branches.
                    if (Radio145009.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                        Radio145009.this.seekBar.setProgress(seekPos);
                        String timeString = Radio145009.formatTime(seekPos);
                        Radio145009.this.setTimeText(timeString);
                    } else {
                        Radio145009.isLiveRadio();
                        int seekPos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                        String timeString = Radio145009.formatTime(seekPos);
                        Radio145009.this.setTimeText(timeString);
                    }
                } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Radio145009.showsNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio145009.this.getString(R.string.no_track);
                    } else if (Radio145009.this.audioService != null && Radio145009.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio145009.this.statusText != null && !Radio145009.this.statusText.equals(Radio145009.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio145009.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio145009.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio145009.isCachingEnabled();
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state. The activity field must be set before execute, since
     * doInBackground dereferences it, and the Boolean result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145009 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone; otherwise the rows are
            // redrawn so their cache indicators match the new entries.
            if (isCancelled() || !cacheChanged || this.activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // The two cache settings are read once per pass, so a change made during the pass
                // applies only to the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service is on another playlist, the empty AudioItem is used for
                    // comparison, so the item checks below look for a match against it.
                    boolean isPlaylistSelected = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylistSelected ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    playlistChanged = false;
                    // Checks cancellation on every item so onStop's cancel ends a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioId = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (this.activity.audioCacheService.hasItem(audioId)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);
                                // An entry marked cached loses the mark when caching is off or its
                                // file is gone. Example: the file name is set but the file was
                                // deleted, so cachedFileExists returns false, the flag is cleared
                                // and the pass reports a change.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && Radio145009.cachedFileExists(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(audioId, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Radio145009.cachedFileExists(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(audioId, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when automatic downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistSelected || !isPlayingItem)) {
                                    this.activity.audioCacheService.setStatus(audioId, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED to
                            // match the service; when the service is neither playing nor paused,
                            // the loop moves on without reporting a change.
                            if (isPlaylistSelected && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(audioId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(audioId, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(audioId, CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && Radio145009.cachedFileExists(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && Radio145009.cachedFileExists(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string is used both for the toolbar in onCreate and for analytics.
        return getString(R.string.Radio145009_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio145009_activity_title);
        // Swaps the generic controls stub for the radio controls; passing -1, which is View.NO_ID,
        // to setInflatedId lets the inflated layout keep its own root id. The stub is hidden when
        // inflation returns nothing.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View result = musicControls.inflate();
            if (result == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if not already held and gets this activity as its click
        // listener; a layout without the control is tolerated.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppConfig.getStationId(this);
        }
        boolean restoredTrackInfo = false;
        // Restores the track-info state, the title and the menu flags. restoredTrackInfo becomes
        // true when the info dialog was open or an info fetch was pending, and both cases load the
        // stored playlist with no age allowance.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = this.showingTrackInfo;
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is honoured only on a first creation; after recreation it is
            // forced to -1.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets it true and playback begins at track 0
        // once possible; a launch whose intent has fromNotification true, or any recreation,
        // leaves it false.
        this.autoStartPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this screen decides how to get its list: expandable arrays are
        // loaded from the stored JSON (maximum age 0 if track info is involved, otherwise
        // DateUtils.DAY_IN_MILLIS, 86,400,000 ms), and plain arrays are turned into a playlist at
        // once.
        if (!Radio145009_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145009_track_types, R.array.Radio145009_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || restoredTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145009/radio_playlist_6";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio145009_track_files, R.array.Radio145009_track_titles, R.array.Radio145009_track_descriptions, R.array.Radio145009_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // Uses the class name as id, the same id expandPlaylist gives, so both routes
                // produce playlists carrying the same id.
                withTracks.playlistId = getClass().getName();
                this.playlist = withTracks.build();
                updateAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist; only a fresh creation recomputes the expandable flags, since a recreation
            // restored them from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145009_track_types, R.array.Radio145009_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio145009_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme, if one is set; any other value is
     * used directly. The secondary colour starts equal to the primary and is replaced by the
     * theme's text colour for it. The primary colour then tints the play, pause and stop icons
     * with SRC_IN and colours the title and time text.
     */
    private void applyToolbarColors(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) {
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            this.primaryColor = toolbarAccentColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.primaryColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    private static String getEventName() {
        // Produces "radio_event".
        String eventPrefix = "Radio".toLowerCase();
        return eventPrefix + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // audioService is not cleared in onStop, so on a restart this refreshes the screen from
        // the earlier service object before the new connection callback arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CacheState status;
        if (this.playlistExpandable) {
            AdManager.refresh();
            status = Radio145009_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Remembers the scroll position and current track each time the screen loses focus.
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio145009_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next setTrackTitle or resetSeekBar look them up
        // again, and a null title view also makes updatePlaybackUi re-read the now-playing text.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
        // Blinking and the position updates start again from onServiceConnected on return.
        stopTimeBlink();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled with interruption so its callback does not reach a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts a fresh expansion: an empty playlist template with the folder, modes and id is placed
     * in the manager's shared slot, and the resource array ids and file name travel in the intent.
     * The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner starts now
     * and is stopped by those.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145009_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145009/radio_playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        // Set before startService, so the template is in place when the manager handles the
        // intent.
        Radio145009_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145009_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145009_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145009_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145009_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145009_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter with the radio row layout on first use and otherwise only swaps in the
     * new playlist, then restores the scroll position. The auto-play logic repeats
     * onServiceConnected's rules because either the playlist or the service may be ready first.
     * Example: the playlist arrives before binding finishes, so audioService is null, the flags
     * stay set, and onServiceConnected starts playback later.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio145009);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (!this.autoStartPending) {
                    // Nothing pending to start, so the flag reset below is not needed.
                    return;
                } else {
                    boolean playlistsMatch2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch2)) {
                        playTrack(0);
                    }
                }
                this.autoStartPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145009");
        }
    }

    /**
     * Marks the track current, then starts it only when the adapter has that item and a service is
     * held. startService is used so playback continues after the activity unbinds. Clearing
     * titleView makes updatePlaybackUi fetch the new title. If the service is not bound, the same
     * intent is used to bind and the UI waits for onServiceConnected.
     */
    private void playTrack(int num) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(num);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(num) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", num);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preference file shared by the repeat and shuffle settings.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist and persists it synchronously with commit.
     * A toast appears only for a non-empty message; the options menu passes null, while the repeat
     * button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (repeatModeMessage != null && repeatModeMessage.length() > 0) {
            showToast(repeatModeMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist may be the same object as this.playlist after onServiceConnected
        // adopts it; setting it again is harmless and covers the case where they differ.
        Playlist pl = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (shuffleModeMessage != null && shuffleModeMessage.length() > 0) {
            showToast(shuffleModeMessage);
        }
    }

    /**
     * Resolution order: this screen's playlist, then the service's setting, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void restoreListPosition() {
        // getPreferences(0) opens this activity's own private preference file, the same one
        // saveListState writes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is completely visible, for example when one tall row fills
            // the screen; that is stored as 0 so the saved value is always a valid position to
            // scroll to.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        int trackNum = this.playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", trackNum);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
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
        boolean result = false;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // restoreListPosition can return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145009");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                break;
            case R.id.share:
                // Builds the share text in order. Example: the service is active and reports "Song
                // A" for a remote item, giving the listening_to text for "Song A" followed by a
                // space and the item's uri. Without an active service, the playlist's current item
                // goes through buildShareText. If all of that is empty, the app name is used, so
                // the text is never empty.
                String subject = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + currentItem.uri;
                    }
                } else if (this.playlist != null) {
                    int trackNum = this.playlist.getCurrentIndex();
                    if (trackNum != -1) {
                        String currentTitle2 = buildShareText(this.playlist.getCurrentItem());
                        subject = currentTitle2;
                    }
                }
                if (subject.length() == 0) {
                    String appName = AppConfig.getAppName(this, this.stationId);
                    subject = getString(R.string.listening_to, new Object[]{appName});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", subject);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // The check every receiver and control uses to tell whether the service is working on this
        // screen's playlist.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions; -1 is passed to super. Group 6 stores the row's item and
        // shows progress dialog 3, whose onPrepareDialog starts the info fetch.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean serviceChanged = false;
                switch (groupId) {
                    // Groups 1 to 3 first need permission to write system settings; with it the
                    // storage-permission step follows, and without it the user is sent to grant
                    // it, carrying the same type and position.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, position);
                                break;
                            }
                            requestWriteSettingsPermission(1, position);
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, position);
                                break;
                            }
                            requestWriteSettingsPermission(2, position);
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, position);
                                break;
                            }
                            requestWriteSettingsPermission(3, position);
                        }
                        break;
                    // Shares the row's track text, falling back to the app name; a missing item or
                    // playlist produces an error toast instead.
                    case 4:
                        if (this.shareContextEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String subject = buildShareText(audioItem);
                                    if (subject.length() == 0) {
                                        String appName = AppConfig.getAppName(this, this.stationId);
                                        subject = getString(R.string.listening_to, new Object[]{appName});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", subject);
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
                    // Downloads the track and plays it when done. The play intent carries index,
                    // player type, playlist id, manager prefix, title and a pending intent that
                    // reloads the playlist file, presumably so the service can rebuild the list if
                    // needed. Each PendingIntent gets its own code from RequestCodes so distinct
                    // intents are not merged.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.nextRequestCode();
                                Playlist playlist = this.playlist;
                                String trackTitle = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145009_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Radio145009_PlaylistManager.createLoadIntent(this, "Radio145009_playlist.json");
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // Uses the bound cache service when available; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the play intent
                                    // to the cache service.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent playServiceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        playServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                        playServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                        playServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(playServiceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio145009");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only, with AUTOPLAY false when the service has to be started by
                    // intent.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the request has no
                    // effect.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                this.audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145009");
                        break;
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145009");
                        break;
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist, so acting on another row never interrupts what is playing.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    // Stops the row if it is the one playing, then sets its cached size to 0 when
                    // a cache service is bound; the rows are redrawn only if something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                                }
                                serviceChanged = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                                serviceChanged = true;
                            }
                            if (serviceChanged) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the row's cached copy through the bound service, or with a DELETE
                    // intent when none is bound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(track.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    this.pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then checks storage permission. When granted, the ringtone is
     * set at once and the pending values are cleared. When a rationale is needed, a dialog
     * explains first. Otherwise the permission is requested with requestId as the request code, so
     * onRequestPermissionsResult maps 1, 2 or 3 back to the ringtone type.
     */
    private void requestRingtonePermission(final int requestId, final int itemIndex) {
        this.pendingRequestCode = requestId;
        this.pendingRequestItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button reports -2 and the positive -1; only the positive
                        // button goes on to ask for permission, using the stored code, and every
                        // other outcome clears the pending request.
                        switch (which) {
                            case -2:
                                Radio145009.this.pendingRequestCode = -1;
                                Radio145009.this.pendingRequestItem = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio145009.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio145009.this.pendingRequestCode);
                                return;
                            default:
                                Radio145009.this.pendingRequestCode = -1;
                                Radio145009.this.pendingRequestItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio145009.this.pendingRequestCode = -1;
                        Radio145009.this.pendingRequestItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
            return;
        }
        switch (requestId) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestItem = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * Explains the need and, on the positive button, opens the system write-settings screen for
     * this package with request code 50; onActivityResult picks up the stored type and position
     * when the user returns.
     */
    private void requestWriteSettingsPermission(final int requestId, final int itemIndex) {
        this.pendingRequestCode = requestId;
        this.pendingRequestItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio145009.this.pendingRequestCode = -1;
                        Radio145009.this.pendingRequestItem = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        Radio145009.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio145009.this.pendingRequestCode = -1;
                        Radio145009.this.pendingRequestItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio145009.this.pendingRequestCode = -1;
                Radio145009.this.pendingRequestItem = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23), writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task and pending item, then posts the dialog work to the activity's handler, so
     * callers on any thread can use it. The posted code dismisses progress dialog 3, fills the
     * info fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio145009.this.removeDialog(3);
                    Radio145009.this.setTrackInfo(item, shoutcastInfo);
                    Radio145009.this.trackInfoScrollY = 0;
                    Radio145009.this.showingTrackInfo = true;
                    Radio145009.this.showDialog(2);
                    Radio145009.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri. Example: lastBadHtml is "x" and the uri is "y", giving true; the same
     * uri gives false.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio145009.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio145009.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio145009.this.trackInfoTask != null) {
                            Radio145009.this.trackInfoTask.cancel(true);
                            Radio145009.this.trackInfoTask = null;
                            Radio145009.this.pendingTrackItem = null;
                            Radio145009.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info dialog is marked as showing and its layout exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView title2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (title2 != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    title2.setText(getString(R.string.track_has_no_title));
                } else {
                    title2.setText(this.trackInfoTitle);
                }
            }
            View heading8 = this.trackInfoView.findViewById(R.id.artist_heading);
            View line8 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section follows one rule: an empty or missing value hides heading, divider and
            // text, and a non-empty value shows all three with the text set. Example: setTrackInfo
            // stores an empty artist, so the artist section is hidden.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading8 != null) {
                    heading8.setVisibility(View.GONE);
                }
                if (line8 != null) {
                    line8.setVisibility(View.GONE);
                }
                if (artist2 != null) {
                    artist2.setVisibility(View.GONE);
                }
            } else {
                if (heading8 != null) {
                    heading8.setVisibility(View.VISIBLE);
                }
                if (line8 != null) {
                    line8.setVisibility(View.VISIBLE);
                }
                if (artist2 != null) {
                    artist2.setText(this.trackInfoArtist);
                    artist2.setVisibility(View.VISIBLE);
                }
            }
            View heading9 = this.trackInfoView.findViewById(R.id.album_heading);
            View line9 = this.trackInfoView.findViewById(R.id.album_line);
            TextView album2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading9 != null) {
                    heading9.setVisibility(View.GONE);
                }
                if (line9 != null) {
                    line9.setVisibility(View.GONE);
                }
                if (album2 != null) {
                    album2.setVisibility(View.GONE);
                }
            } else {
                if (heading9 != null) {
                    heading9.setVisibility(View.VISIBLE);
                }
                if (line9 != null) {
                    line9.setVisibility(View.VISIBLE);
                }
                if (album2 != null) {
                    album2.setText(this.trackInfoAlbum);
                    album2.setVisibility(View.VISIBLE);
                }
            }
            View heading10 = this.trackInfoView.findViewById(R.id.year_heading);
            View line10 = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading10 != null) {
                    heading10.setVisibility(View.GONE);
                }
                if (line10 != null) {
                    line10.setVisibility(View.GONE);
                }
                if (yearTv != null) {
                    yearTv.setVisibility(View.GONE);
                }
            } else {
                if (heading10 != null) {
                    heading10.setVisibility(View.VISIBLE);
                }
                if (line10 != null) {
                    line10.setVisibility(View.VISIBLE);
                }
                if (yearTv != null) {
                    yearTv.setText(this.trackInfoYear);
                    yearTv.setVisibility(View.VISIBLE);
                }
            }
            View heading11 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View line11 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading11 != null) {
                    heading11.setVisibility(View.GONE);
                }
                if (line11 != null) {
                    line11.setVisibility(View.GONE);
                }
                if (shoutcastTv != null) {
                    shoutcastTv.setVisibility(View.GONE);
                }
            } else {
                if (heading11 != null) {
                    heading11.setVisibility(View.VISIBLE);
                }
                if (line11 != null) {
                    line11.setVisibility(View.VISIBLE);
                }
                if (shoutcastTv != null) {
                    shoutcastTv.setText(this.trackInfoShoutcast);
                    shoutcastTv.setVisibility(View.VISIBLE);
                }
            }
            View heading12 = this.trackInfoView.findViewById(R.id.description_heading);
            View line12 = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTv2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading12 != null) {
                    heading12.setVisibility(View.GONE);
                }
                if (line12 != null) {
                    line12.setVisibility(View.GONE);
                }
                if (descriptionTv2 != null) {
                    descriptionTv2.setVisibility(View.GONE);
                    // With no description the dialog is done, and the saved scroll offset is not
                    // restored.
                    return;
                }
                return;
            }
            if (heading12 != null) {
                heading12.setVisibility(View.VISIBLE);
            }
            if (line12 != null) {
                line12.setVisibility(View.VISIBLE);
            }
            if (descriptionTv2 != null) {
                descriptionTv2.setText(this.trackInfoDescription);
                descriptionTv2.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posting delays the scroll until after the pending layout, when the content
                    // has its height and the saved offset is not cut down to 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio145009.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // Live streams fetch station metadata unless their uri equals lastBadHtml, in which
            // case empty info is shown at once. Other items go to an asset task when packaged as
            // assets and to a stream task otherwise. Each task reports through a callback that
            // ends in showTrackInfo. With no pending item, a runnable reporting missing info is
            // posted.
            AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (hasChangedHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        MetadataCallback callback = new MetadataCallback(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.trackInfoTask = task;
                        String url = trackItem.uri;
                        task.execute(url);
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                Radio145009TrackInfoCallback callback = new Radio145009TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String file = trackItem.uri;
                        // Asset paths are joined as folder, slash, uri. Example: folder
                        // "Radio145009/radio_playlist_6" and uri "track.mp3" open
                        // "Radio145009/radio_playlist_6/track.mp3"; a null or empty folder uses
                        // the uri alone.
                        String folder = this.playlist != null ? this.playlist.folder : "Radio145009/radio_playlist_6";
                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(file);
                        assetTask.execute(afd);
                        return;
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the task and pending item are cleared
                        // and an error runnable is posted, so dialog 3 can be dealt with on the
                        // handler's thread.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio145009AssetErrorRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(trackItem.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is still pending, the storage-permission step continues; if not, the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestItem != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingRequestItem);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a phone; only a device that reports
        // PHONE_TYPE_NONE, such as a tablet without telephony, returns false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid row with an
     * item, not a live stream, and a phone present when the type is a ringtone. Each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (!this.playlist.isValidIndex(position)) {
                    item = null;
                } else {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(ringtoneType);
                        String errorMsg = getString(R.string.unable_to_set_live_stream, new Object[]{typeString});
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String typeString = getRingtoneTypeName(ringtoneType);
        String errorMsg = getString(R.string.unable_to_set_no_external_storage, new Object[]{typeString});
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps RingtoneManager's ringtone, notification and alarm types to display names; 3 and
        // any other value throw IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns text wrapped in the listening_to string. With a null item, or one with
     * neither title nor path, an empty string is returned.
     */
    private String buildShareText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a
        // remote item adds a space and its uri. An item without a title uses its uri alone, with
        // no remote check.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                result = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            }
        }
        if (result.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145009");
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return;
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; if the menu is not built yet,
     * the request is remembered instead.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        // the menu is not created yet; start once it is
        this.startProgressWhenReady = true;
    }

    /**
     * Clearing the deferred flag keeps a menu created later from starting a spinner for work that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Only acts for this screen's playlist. The title is read from the service only when titleView
     * is null, which happens after playTrack or onStop. While active, the time shows the position
     * or 0:00 for -1, and while playing the one-second updater is scheduled; an inactive service
     * shows 0:00. The buttons follow the playing state in both cases.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int timeCurrentPos = this.audioService.getPosition();
                if (timeCurrentPos != -1) {
                    String timeString = TimeFormatter.format(timeCurrentPos);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxCacheAge) {
        // Asks the manager to load the stored JSON; the age limit is passed as MAX_AGE_MILLISECS,
        // and the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.LOAD", null, this, Radio145009_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145009_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.SAVE", null, this, Radio145009_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145009_playlist.json");
        // The playlist goes into the manager's shared slot before the intent is sent, so the save
        // writes this object.
        Radio145009_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows exactly one of play and pause. Example: the service plays another screen's list,
        // so playing is true but isPlayingThisPlaylist is false, and this screen shows play.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // One Toast object is reused so quick repeated presses replace its text instead of
        // queueing several toasts.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The label is looked up on first use and cached; a layout without it makes the call do
        // nothing.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private static boolean cachedFileExists(Radio145009 radio, String fileName) {
        // True only with a bound cache service, a non-empty file name and a file at the service's
        // path for it. Example: with no cache service bound the answer is false, so the sync task
        // clears cached flags.
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(radio.audioCacheService.getPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Compared by reference with ShoutcastInfo.empty(). With station info, the title becomes
        // the item title, two line separators and the song title when one is reported, for example
        // "Station", blank line, "Song". The status block lists online or offline (status 0 means
        // offline), listeners, peak, maximum and bitrate, one per line. Artist, album and year are
        // always emptied, so their sections stay hidden.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void stopTimeBlink() {
        // The label is made visible again so a blink cannot leave it hidden; nothing happens
        // before the label has been looked up.
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks up the seek bar if it is not held yet, then resets bar and time to the start.
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode getInitialRepeatMode() {
        // Every playlist delivered by the manager starts with repeat switched off.
        return Playlist.RepeatMode.OFF;
    }

    // Hands the new playlist to the service, keeping the position of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist matches the activity's current one, only the player state is
        // copied. When it is a different playlist, the method returns and the service keeps its
        // own. Otherwise the old index is kept if it still points at the service's current item,
        // or the item is searched for in the new list, first as an item and then by uri. Example:
        // old index 4 points at the playing track, so index 4 is applied to the new list if valid.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistPosition = oldPlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(playlistPosition), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistPosition = newPlaylist.indexOf(audioItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private static boolean isPodcast() {
        // The four flag methods below return constants; isCachingEnabled is false, which is what
        // setAutoStart receives in onServiceConnected.
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }
}
