package com.mivorio.dev540689.app539132;

import android.Manifest;
import android.app.Activity;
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

import com.mivorio.dev540689.app539132.AudioService.PlayerState;
import com.mivorio.dev540689.app539132.CacheItem.CacheState;
import com.mivorio.dev540689.app539132.Playlist.AdvanceMode;
import com.mivorio.dev540689.app539132.Playlist.LoadMode;
import com.mivorio.dev540689.app539132.Playlist.RepeatMode;
import com.mivorio.dev540689.app539132.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * onCreate makes this activity the click listener for the play, pause and stop buttons. Through
 * the two PlaylistAdapter interfaces it also handles row clicks and row context menus for the
 * adapter built in refreshAdapter.
 */
public class Radio145019 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static {
        // Java runs static initializers and static field initializers in textual order. The two
        // fields declared below have no initializer of their own, so the values assigned here are
        // kept. Giving either field one, even "= null", would overwrite these values when the
        // class loads.
        initialized = true;
        helper = new MivorioActivity.ActivityHelper();
    }

    private static boolean initialized;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper helper;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered by onStart for five service actions and unregistered by onStop, so it only runs
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service is playing this activity's own
            // playlist, so playback started from another screen leaves this control bar alone.
            if(!isCurrentPlaylistActive())
                return;
            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; Enum.valueOf
                // throws on null or on an unknown name.
                switch(PlayerState.valueOf(stateName)) {
                    // A new track is being prepared: the title is taken from the service and the
                    // pause button is shown. Progress and time are reset to zero, so nothing from
                    // the previous track is left on screen.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // The blink runnable may have left the time view INVISIBLE on its last
                        // tick, so stopping the blinking is always followed by forcing the view
                        // visible.
                        if((blinkHelper != null) && (timeCurrentView != null)) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if(seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkHelper != null) && (timeCurrentView != null)) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last text given to setTrackTitle. The title is
                        // blanked when stopped unless it already reads no_track, which is left in
                        // place.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackState restarts the one-second progress loop and refreshes
                        // the time text from the service's position.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if ((blinkHelper != null) && (timeCurrentView != null)) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // While paused, the play button returns and the elapsed time blinks until
                        // a later state stops blinkHelper.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list can show which track is
                // playing, paused or stopped. recyclerView is set in onCreate before any receiver
                // is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                // The seek bar and the time text take the same position value, and TimeFormatter
                // turns it into the displayed time. Without a seek bar only the text is updated.
                if(seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A real text that arrives while the
                // service is stopped is blanked unless the title already reads no_track. Example:
                // after a Stopped broadcast statusText is "", so a later "Jazz Hour" is shown as
                // "".
                if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if((audioService != null) && (audioService.getState() == PlayerState.Stopped)) {
                    if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // Service errors take the place of the track title. A broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    /**
     * Receives the playlist manager's results. onStart registers it for five actions and onStop
     * removes it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the list
                // shown so far. It is true when the service has no playlist yet or holds the same
                // one.
                boolean playWithService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded list starts with repeat off. Shuffle is kept from getPlayMode,
                // which still reads the old playlist at this point, then the service, then falls
                // back to SEQUENTIAL.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayMode();
                // The manager hands its result over through static state rather than the broadcast
                // intent. A null result leaves the current list untouched.
                Playlist loadedPlaylist = Radio145019_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so the current index carried
                    // over from the service is in place before rows are bound and before any
                    // autoplay starts.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // The loaded list, now carrying the repeat and shuffle modes set above, is
                    // passed back to the manager to be written to Radio145019_playlist.json.
                    savePlaylistToFile();

                    // Hands the new list to the service even when syncServicePlaylist returned
                    // early, provided the service had no list or the same one as before.
                    if(playWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    // The swap can change what isCurrentPlaylistActive reports, so paused playback
                    // of this list gets its blinking time back here.
                    if((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == PlayerState.Paused)) {
                        if(blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            } else if("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as PLAYLIST_LOADED, except that nothing is saved here,
                // because expandPlaylist already asked the manager to save after expanding. There
                // is also no blink restart.
                boolean playWithService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio145019_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if(playWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops once expansion ends, whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if(stateName != null) {
                    // STATUS must be the exact name of a CacheState constant, or valueOf
                    // throws.
                    com.mivorio.dev540689.app539132.CacheState playlistStatus = com.mivorio.dev540689.app539132.CacheState.valueOf(stateName);
                    // Of the three error states, only a failed expansion changes the screen, by
                    // stopping the spinner that expandPlaylist started.
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks every track's cache record against the files on disk and against the player's current
     * track, in the background. It returns a Boolean saying whether any record changed, and
     * onPostExecute uses it to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Radio145019 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache record is changed, so the list is redrawn only when there is
            // something new to show.
            boolean dataImageChanged = false;

            if((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run. Example: with the cache disabled, every
                // record flagged as cached loses its flag below, even when its file still exists.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // check all tracks, keeping the currently playing track in mind
                    boolean currentServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list; the status
                    // updates below also check currentServicePlaylist.
                    AudioItem currentTrack = currentServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Cancellation is checked at the top of each pass, so onStop's cancel(true)
                    // ends the scan between tracks.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++) {
                        if(isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Only tracks the cache service already knows about are reconciled.
                            // Other tracks can still receive a player status further down.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // verify that the cached file still exists
                                if (cacheItem.cached) {
                                    // A record flagged as cached keeps the flag only while caching
                                    // is enabled and its file exists. Otherwise the flag is
                                    // cleared.
                                    if (!(useCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        dataImageChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFileExisting(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    dataImageChanged = true;
                                }

                                // With auto-download on, queued tracks start downloading unless
                                // they cannot be downloaded or are live streams.
                                CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                    if (!currentServicePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        dataImageChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped player leaves the
                            // status as it is.
                            if (currentServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, state);
                                    dataImageChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    dataImageChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and player-related
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++) {
                        if(isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    // The continue skips setting the change marker when a flagged
                                    // file is still present.
                                    if(useCache && activity.isCachedFileExisting(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    // Records that are neither flagged nor DOWNLOADED need no file
                                    // check.
                                    if(cacheItem.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (useCache && activity.isCachedFileExisting(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                dataImageChanged = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataImageChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The unboxing relies on doInBackground always returning a Boolean, which each of its
            // paths does.
            boolean dataImageChanged = ((Boolean)result).booleanValue();
            if(!isCancelled()) {
                if(dataImageChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The opaque toolbar color last reported by onToolbarSwatchReady, also used for the control
     * bar background.
     */
    private int toolbarColor;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * This field and the six below hold the contents of the track info dialog. They are written to
     * the saved state and read back in onCreate, so the dialog can be rebuilt after the activity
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
     * The track whose information is being fetched. It is saved as a parcelable, and in onCreate a
     * non-null value counts as the dialog showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream's uri equal to this value starts no new fetch (see isDifferentHtml). It is
     * volatile, so a value written from another thread is seen by the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is up. The dialog's OK button and its cancel listener clear
     * it.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;

    /**
     * -1 until onCreate reads it from AppConfig. Share texts use it to fall back to the app name.
     */
    int stationId = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

    /**
     * The pending sound operation (1 ringtone, 2 notification, 3 alarm) and its track index, kept
     * while permission dialogs and the settings screen are open. Every path that ends or refuses
     * the flow sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of stacking
     * several toasts.
     */
    private Toast toast = null;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;

    /**
     * May be replaced by the service's own copy in onServiceConnected, so it is not always an
     * object this activity built.
     */
    private Playlist playlist;
    /**
     * True when the tracks come from the playlist manager rather than being built directly in
     * onCreate. It is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first point where
     * both the playlist and the service exist clears it.
     */
    private boolean autoPlayOnStart;

    /**
     * Null until playerConnection connects and again after onDestroy, so every caller checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView trackTitleView;
    private MetadataLoader pendingTask;
    /**
     * Local broadcasts are used for all three receivers, so only this app's own broadcasts reach
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both accent colors are overwritten by applyThemeColors, which onCreate calls at its end.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is wanted. While it is null,
     * showRefreshAction can only remember the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the spinner later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. It decides whether the menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    // Menu options shown
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * serviceBinding becomes true once bindService has been called and serviceBound once the
     * connection arrives. onStop unbinds when either is set, so a bind still pending is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The next visibility the blink runnable will apply. It flips on every tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it is tied to the main thread's looper and posted runnables
     * touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * On each tick the time text is shown or hidden, alternating, which makes it blink while
     * playback is paused. onStop stops it, and a Paused state or a connection to a paused service
     * starts it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if((Radio145019.this).timeCurrentView != null) {
                if((Radio145019.this).blinkState)
                    (Radio145019.this).timeCurrentView.setVisibility(View.VISIBLE);
                else
                    (Radio145019.this).timeCurrentView.setVisibility(View.INVISIBLE);
                (Radio145019.this).blinkState = (Radio145019.this).blinkState ? false : true;
            }
        }
    });

    /**
     * Produces "radio_event" by lowercasing "Radio" and adding a suffix.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * The track index from the AutoPlayTrack extra, read only on a fresh start and -1 when absent.
     * Whichever of refreshAdapter or onServiceConnected finds both the list and the service ready
     * consumes it once.
     */
    private int autoPlayTrack = -1;



    // MivorioActivity overrides

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio145019_activity_title);
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means no swatch color. The control bar is recolored only for a real opaque color, while
     * darkColor is always forwarded and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int opaqueColor, int darkColor)
    {
        if(opaqueColor != -1) {
            toolbarColor = opaqueColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * accentColor becomes darkColor, or with -1 the toolbar theme's primary color. If the theme
     * attribute is missing too, the previous value stays. accentColorDark is then derived from the
     * theme's text color. Play, pause and stop are tinted with SRC_IN, so their icon shapes keep
     * only the accent color, and the title and time text take the same color.
     */
    private void applyThemeColors(int darkColor) {
        if (darkColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else
            accentColor = darkColor;

        // Starts as accentColor, so it still has a value when no toolbar theme is found.
        accentColorDark = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            accentColorDark = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(accentColor);

        imageView = findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager exist before refreshAdapter can run further down.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio145019_activity_title);

        // The controls area is a ViewStub filled with the radio_controls layout. After inflation
        // the stub is gone from the hierarchy, so later lookups find the inflated views.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);   // none
            View view = stub.inflate();
            if(view == null)   // control layout not used
                stub.setVisibility(View.GONE);
        }

        // The null checks let these lookups happen once. updatePlayPauseButtons repeats the same
        // lazy lookup.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip some layout
        // work when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up while still -1, the field's initial value.
        if (stationId == -1)
            stationId = AppConfig.getStationId(this);

        // Restore state if restarting
        boolean showingTrackInfo = false;

        // The local flag feeds the cache age chosen below. It also becomes true when a track info
        // fetch was pending, while the field keeps only the saved dialog state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once instead of waiting for the service to connect.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set up adapter
        // if we don't have cached items then load from server
        boolean fromNotification = false;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the file age passed to the manager on a
        // normal start.
        final long MAX_CACHE_TIME = 24 * 60 * 60 * 1000L;    // 24 hours
        // An age of zero is passed instead when track info was showing or pending before
        // recreation.
        final long MAX_FAST_REFRESH_TIME = 0L;
        Intent intent = getIntent();
        if(intent != null) {
            // The autoplay index is read only on a fresh start, so recreating the activity, for
            // example on rotation, does not restart the chosen track.
            if(savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading or expanding, no new request is made. Its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        boolean savedCache = Radio145019_PlaylistManager.isLoadingOrExpanding(this);
        if(!savedCache) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145019_track_types, R.array.Radio145019_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Example: on a fresh launch both flags are false, so the manager gets 86,400,000
                // ms. After recreation with the info dialog open it gets 0.
                long delay = (!this.showingTrackInfo && !showingTrackInfo) ? MAX_CACHE_TIME : MAX_FAST_REFRESH_TIME;
                loadPlaylist(delay);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // automatic loading, repeat off and the current shuffle mode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio145019/radio_playlist_16";
                builder = builder.addTracks(this, R.array.Radio145019_track_files, R.array.Radio145019_track_titles, R.array.Radio145019_track_descriptions, R.array.Radio145019_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = RepeatMode.OFF;
                // The id is this class's name, so each instance builds a playlist with the same
                // id.
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // With no saved state, the expandable flags cannot be restored, so they are recomputed
            // from the resource arrays.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio145019_track_types, R.array.Radio145019_track_files);

            // Only an expansion shows the spinner. A plain load in progress does not.
            if(Radio145019_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, layout);
        }

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors start from the theme's primary color until the toolbar swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service is playing
     * that same playlist. Most UI updates are gated on it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each start binds the audio service and registers the three receivers. The null checks pair
     * these with onStop, which unbinds and sets the receivers back to null, so each start
     * registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();


        // No need to start the UI service here, just bind it
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding keeps a second bind from being made while the first connection is still
        // pending.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new
                Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 3, the same type this class
            // assigns to the service's playerType wherever it hands over a playlist.
            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter filter = new
                IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new
                IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new
                IntentFilter("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Does nothing until playerConnection has delivered the service, so on a first start the
        // UI catches up in onServiceConnected.
        updatePlaybackState();
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed according to the
     * manager's status: after an expansion the list is expanded again, and after a save it is
     * reloaded with the 24-hour age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            com.mivorio.dev540689.app539132.CacheState playlistStatus = Radio145019_PlaylistManager.getStatus(this);
            if (playlistStatus == com.mivorio.dev540689.app539132.CacheState.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == com.mivorio.dev540689.app539132.CacheState.SAVED) {
                long MAX_CACHE_TIME = 24 * 60 * 60 * 1000L;    // 24 hours
                loadPlaylist(MAX_CACHE_TIME);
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

    /**
     * The scroll position and current track are stored each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        {
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, layout);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The current list is handed to the manager for saving, except while the manager is
        // already saving or expanding.
        if(playlistExpandable && !Radio145019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // cancel(true) lets the scan stop between tracks, and dropping the reference keeps a
        // finished task from being reused.
        if(syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = null;

        // unbind service, also while the bind is still pending
        if(serviceBound || serviceBinding) {
            // A voluntary unbind does not trigger onServiceDisconnected, so both flags have to be
            // reset here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again. A null trackTitleView also makes
        // updatePlaybackState set the title again after the next connection.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        // The blinking and the progress updates start again when the service connects.
        blinkHelper.stop();
        // The time is left visible, because the blinking may have stopped on a hidden tick. The
        // pending progress update posted on this view is removed.
        if(timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
    }

    /**
     * The info fetch is cancelled so its result cannot open a dialog after the activity is gone,
     * and the service reference is dropped with it.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate under the same names. The scroll offset is taken
     * from the live dialog only while it is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        state.putString("LastBad7Html", lastBad7Html);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The manager gets a template
     * playlist, through its static current playlist, that carries folder, modes and id but no
     * tracks, plus the array resource ids as extras. It is asked to save the result to
     * Radio145019_playlist.json after expanding, and the spinner shows until PLAYLIST_EXPANDED or
     * an ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent pmIntent = new Intent("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio145019_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio145019/radio_playlist_16";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.playlistId = getClass().getName();

        Playlist templatePlaylist = builder.build();
        // The template must be set before startService, because the manager reads its playlist
        // from this static slot.
        Radio145019_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145019_track_files);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145019_track_titles);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145019_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145019_track_types);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145019_playlist.json");
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist, then scrolls to the
     * saved position. Autoplay follows only when the playlist and the service both exist. A track
     * starts only if the service is stopped, or paused on another playlist. Example: launched with
     * AutoPlayTrack 3 while the service is stopped, track 3 plays and both autoplay flags are
     * cleared.
     */
    private void refreshAdapter() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after every list change, so a refreshed or newly loaded list goes back to the
        // position saveListPosition stored.
        restoreListPosition();

        // Without the service the autoplay flags stay set, and onServiceConnected applies the same
        // rule when the connection arrives.
        if((playlist != null) && (audioService != null)) {
            // An explicit track index takes precedence over starting at the first track, and is
            // consumed even if playback was not allowed to start.
            if(autoPlayTrack >= 0) {
                boolean currentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayOnStart) {
                boolean currentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentServicePlaylist)) {
                    playTrackAt(0);
                }
            } else
                return;

            autoPlayOnStart = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if(position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145019");
    }

    /**
     * The playlist's current index moves even when nothing can play. The item is read back through
     * the adapter at the same index, and playback starts only when that item exists and the
     * service is bound.
     */
    private void playTrackAt(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        // play at the location
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's rows and the playlist are assumed to share indexes, which holds while the
        // adapter shows this same playlist object.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Sent through startService in addition to the binding, so the service keeps
                // running after this screen unbinds in onStop.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing the cached title view makes updatePlaybackState take the title from the
                // service again.
                trackTitleView = null;

                // bind if not connected, otherwise update the UI
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackState();
            }
        }
    }

    /**
     * A private preferences file shared by name, separate from the activity's own getPreferences
     * file used for scroll state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE. commit writes synchronously. The options menu passes null, so only the repeat
     * indicator shows a toast.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if(playlist != null)
            playlist.repeatMode = newRepeatMode;
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Changes shuffle on both the local playlist and the service's copy, which can be different
     * objects, and stores the enum name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(ShuffleMode newPlaylistMode, String toastMessage) {
        // update current playlist
        if(playlist != null)
            playlist.shuffleMode = newPlaylistMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = newPlaylistMode;

        // save setting to preferences
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private ShuffleMode getPlayMode() {
        ShuffleMode playMode = null;
        if(playMode == null) {
            if(playlist != null)
                playMode = playlist.shuffleMode;
            else {
                if(audioService != null)
                    playMode = audioService.getShuffleMode();
                else
                    playMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    private void restoreListPosition() {
        // scroll the list to the saved position
        SharedPreferences activityState = getPreferences(Activity.MODE_PRIVATE);
        if(activityState != null) {
            // Reads the per-activity preferences file from getPreferences, starting at the top
            // when nothing was saved.
            int listIndex = activityState.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        // save the scroll position
        if(layoutManager != null) {
            // Returns -1 when no row is completely visible, for example with an empty list, and
            // that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences activityState = getPreferences(Activity.MODE_PRIVATE);
            if(activityState != null) {
                SharedPreferences.Editor editor = activityState.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the toolbar with its own icon. The refresh item is kept and its spinner
     * started only when wanted, which consumes a request showRefreshAction made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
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
     * result marks an item as fully handled. Unhandled items and the two shuffle items, which set
     * result to false after acting, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        switch(id) {
            // This entry always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(Radio145019.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expanding, so refreshAdapter returns to it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();

                // start service to expand the playlist
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145019");
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else
                    result = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else
                    result = false;
                break;

            // The text comes from the service while it is active: listening_to with the
            // now-playing title, followed by the item's uri for remote items. Otherwise it is
            // built from the playlist's current item. If both are empty, listening_to with the app
            // name is used. Example: an active remote stream titled "Jazz Hour" gives
            // listening_to("Jazz Hour") plus a space and the stream uri.
            case R.id.share:
                {
                    String currentText = "";
                    if((audioService != null) && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            currentText = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if((currentItem != null) && currentItem.isRemote()) {
                            if(currentText.length() > 0)
                                currentText += " ";
                            currentText += currentItem.uri;
                        }
                    } else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                        currentText = getNowPlayingText(playlist.getCurrentItem());

                    // Guarantees the share sheet never gets an empty text.
                    if(currentText.length() == 0)
                        currentText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, currentText);
                    startActivity(intent);
                }
                break;

            // Shuffle changes from the menu give no toast, unlike the shuffle indicator in the
            // control bar.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                break;

            default:
                result = false;
                break;
        }

        if(result)
            return result;
        else
            return super.onOptionsItemSelected(item);
    }


    /**
     * Each menu entry's group id names the action and its item id is the track index.
     * onContextItemSelected decodes both. The track info entry appears only for an existing item,
     * and the ringtone entry only on a device with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if(ringtoneEnabled && isPhoneDevice())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if(notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if(alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if(shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * The item id carries the track index, and -1 goes straight to the superclass. Each group is
     * one action, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index != -1) {
            int group = item.getGroupId();
            switch(group) {
                // All three sound actions first need write-settings access, then storage
                // permission. Both steps go through the pendingRequest fields and end in setSound.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings())
                            requestRingtonePermission(PERMISSION_RINGTONE_OP, index);
                        else
                            requestWriteSettings(PERMISSION_RINGTONE_OP, index);
                    }
                    break;

                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings())
                            requestRingtonePermission(PERMISSION_NOTIFICATION_OP, index);
                        else
                            requestWriteSettings(PERMISSION_NOTIFICATION_OP, index);
                    }
                    break;

                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings())
                            requestRingtonePermission(PERMISSION_ALARM_OP, index);
                        else
                            requestWriteSettings(PERMISSION_ALARM_OP, index);
                    }
                    break;

                // Shares the chosen track's text, falling back to the app name. The share sheet
                // opens only when an intent was built.
                case 4:
                    if(shareEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if(item2 != null) {
                                String currentText = getNowPlayingText(item2);
                                if(currentText.length() == 0)
                                    currentText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else 
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;

                // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
                // pendingTrackItem.
                case 6:
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if(trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:   // download and play
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. PendingIntents with
                            // equal intents and the same code would otherwise be merged into one.
                            int autoplayRequestCode = RequestCodes.nextRequestCode();
                            Playlist servicePlaylist = playlist;
                            String trackTitle = item2.title;

                            Intent serviceIntent = new
                                Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
                                index);
                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                            if(servicePlaylist != null)
                                serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio145019_PlaylistManager.getActionPrefix());
                            if((trackTitle != null) && !trackTitle.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE",
                                    trackTitle);

                            // The PLAY intent carries a second PendingIntent for loading
                            // Radio145019_playlist.json, alongside the playlist id and the
                            // manager's action prefix.
                            Intent loadIntent = Radio145019_PlaylistManager.createLoadIntent(this, "Radio145019_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                            // The resulting PendingIntent is handed to the cache service together
                            // with the download request.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, serviceIntent, 0);

                            if(autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent to AudioCacheService.
                                if(audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item2.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent
                                        ("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145019");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:   // start download
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if(audioCacheService != null)
                                audioCacheService.download(item2.uri);
                            else {
                                Intent downloadIntent = new Intent
                                    ("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:   // cancel download
                    if((playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null)
                            audioCacheService.cancelDownload(item2.uri);
                    }
                    break;


                // Stops only when the chosen row is the current track of the service's playlist.
                // Any other row does nothing.
                case 17:   // stop playback
                    if((audioService != null) && (playlist != null)) {
                        boolean currentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(currentServicePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new
                                Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Deletes the cached file directly through the bound cache service, or otherwise
                // through a DELETE intent.
                case 19:   // delete from disk
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null) {
                            if(audioCacheService != null)
                                audioCacheService.deleteCache(item2.uri);
                            else {
                                Intent deleteIntent = new Intent
                                    ("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 14: 
                    playTrackAt(index);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145019");
                    break;

                case 15:
                    playTrackAt(index);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145019");
                    break;

                case 16:   // pause playback
                    if((audioService != null) && (playlist != null)) {
                        boolean currentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(currentServicePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new
                                Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // When the row is the track playing, playback stops before its cache size is set
                // to 0. Nothing happens here at all while the audio service is unbound, even if
                // the cache service is bound.
                case 18:   // remove from cache
                    boolean adapterChanged = false;
                    if((audioService != null) && (playlist != null)) {
                        // stop the player if it is playing this track
                        boolean currentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(currentServicePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();
                            if(audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            adapterChanged = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            adapterChanged = true;
                        }

                        if(adapterChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;


                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * These codes are also used as permission request codes. setSound maps them to sound types 1,
     * 2 and 4 respectively.
     */
    private static final int PERMISSION_RINGTONE_OP = 1;
    private static final int PERMISSION_NOTIFICATION_OP = 2;
    private static final int PERMISSION_ALARM_OP = 3;
    /**
     * Records the operation, then asks for storage permission if it is missing, either after a
     * rationale dialog or at once. The answer arrives in onRequestPermissionsResult. With
     * permission already granted, setSound runs right away and the pending fields are cleared.
     */
    private void requestRingtonePermission(int opType, int index) {
        pendingRequestType = opType;
        pendingRequestIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code. It still equals
                                // opType, because only the negative and cancel paths clear it.
                                ActivityCompat.requestPermissions(Radio145019.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, opType);
            }
        } else {
            // pendingRequestType was set to opType at the start of this method, so the switch
            // follows the argument.
            switch(pendingRequestType)
            {
                case PERMISSION_RINGTONE_OP:
                    setSound(pendingRequestIndex, 1);
                    break;
                case PERMISSION_NOTIFICATION_OP:
                    setSound(pendingRequestIndex, 2);
                    break;
                case PERMISSION_ALARM_OP:
                    setSound(pendingRequestIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back-press or
     * outside taps reach the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_RINGTONE_OP:
                // An empty grantResults array means the request was interrupted, and that counts
                // as a refusal.
                if(grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestIndex, 1);
                }
                break;
            case PERMISSION_NOTIFICATION_OP:
                if(grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestIndex, 2);
                }
                break;
            case PERMISSION_ALARM_OP:
                if(grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending operation is cleared whatever the outcome, including request codes passed on
        // to the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Explains the need and, on OK, opens the system write-settings screen for this app. The
     * result comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettings(int opType, int index) {
        pendingRequestType = opType;
        pendingRequestIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // its own entry.
                        manageSettings.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(manageSettings, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * The runtime check exists from API 23. Below that, the code treats write access as granted.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Called from the fetch callbacks, possibly off the main thread, so the task fields are
     * cleared right away and the UI work is posted to handler. Example: for a stream item titled
     * "Jazz Hour" whose song title is "Blue", the dialog title is "Jazz Hour", two line
     * separators, then "Blue".
     */
    void loadTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            final AudioItem item = trackItem;
            final ShoutcastInfo info = shoutcastInfo;
            handler.post(new Runnable(){
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object means no stream data.
                    if((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online. The block below lists status, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        StringBuilder builder = new StringBuilder();
                        builder.append(status).append(lineSeparator).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections of the dialog
                    // are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }
    /**
     * False for a null uri and for one equal to lastBad7Html. Callers in onPrepareDialog treat
     * false as no need to fetch.
     */
    private boolean isDifferentHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBad7Html);
    }
    /**
     * Ids for the managed dialogs: showDialog builds each once through onCreateDialog and prepares
     * it on every show until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch(dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // An indeterminate spinner, since the fetch reports no progress.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner also cancels the fetch and forgets the track,
                            // so a late result cannot open the info dialog.
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field, because onPrepareDialog and onSaveInstanceState both read views
                // inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }
    /**
     * Runs on every showDialog. The waiting dialog picks a fetch by track type. The info dialog
     * copies the trackInfo fields into its views, hiding every section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // With no pending track, for example after a cancel, the waiting dialog
                    // removes itself.
                    final AudioItem trackItem = pendingTrackItem;
                    if(trackItem != null) {
                        // Live streams are queried for stream metadata. Other tracks are read as
                        // an asset or through a stream task.
                        if(trackItem.type.isLiveStream()) {
                            String currentHtml = trackItem.uri;
                            // An uri equal to lastBad7Html skips the fetch and shows the dialog
                            // with empty stream info at once.
                            if(isDifferentHtml(currentHtml)) {
                                pendingTrackItem = trackItem;
                                final MetadataFetchTask delayTask = new MetadataFetchTask(new Radio145019$15(this, trackItem));
                                trackInfoTask = delayTask;
                                delayTask.execute(new String[] { currentHtml });
                            } else
                                loadTrackInfo(trackItem, ShoutcastInfo.empty());
                        } else {
                            final AudioItem item = trackItem;
                            pendingTrackItem = item;
                            final TrackInfoListener stateCallback = new Radio145019$16(this, item);
                            if(trackItem.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(stateCallback);
                                trackInfoTask = assetTask;
                                try {
                                    String currentUri = trackItem.uri;
                                    String rootFolder = playlist != null ? playlist.folder : null;
                                    // Assets live under the playlist's folder. Example: folder
                                    // "Radio145019/radio_playlist_16" and uri "a.mp3" open
                                    // "Radio145019/radio_playlist_16/a.mp3". An empty or missing
                                    // folder uses the uri alone.
                                    String currentAssetUri = (rootFolder != null) && !"".equals(rootFolder) ? rootFolder + "/" + currentUri : currentUri;
                                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(currentAssetUri) });
                                } catch(IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if(handler != null) {
                                        final AudioItem item2 = item;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = item2.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = item2.artist;
                                                trackInfoAlbum = item2.album;
                                                trackInfoYear = item2.year;
                                                trackInfoDescription = item2.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            } else {
                                StreamInfoTask streamTask = new StreamInfoTask(stateCallback);
                                trackInfoTask = streamTask;
                                streamTask.execute(new String[] { trackItem.uri });
                            }
                        }
                    } else {
                        // Posted, so the waiting dialog is removed on a later pass of the main
                        // loop rather than during its own preparation.
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && (trackInfoView != null)) {
                    {
                        TextView titleText = trackInfoView.findViewById(R.id.title_text);
                        if(titleText != null) {
                            // An empty title falls back to track_has_no_title, so the dialog never
                            // shows a blank heading.
                            if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                titleText.setText(trackInfoTitle);
                            else
                                titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                        // Each section has a heading, a divider line and a text, and all three are
                        // shown or hidden together.
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if(artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if(artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if(artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if(artistText != null)
                                artistText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if(albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if(albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if(albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if(albumText != null)
                                albumText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if(yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if(yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if(yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if(yearText != null)
                                yearText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if(shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if(shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if(shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if(shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if(descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if(descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new description text
                                // has been laid out, restoring the offset saved before recreation.
                                ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    final ScrollView scrollView2 = scrollView;
                                    scrollView.post(new Runnable(){
                                            @Override
                                            public void run() {
                                                scrollView2.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                }
                            }
                        } else {
                            if(descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if(descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if(descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen: with access now granted, the flow continues
        // to the storage permission check; otherwise it ends.
        if(requestCode == WRITE_SETTINGS_REQUEST)
        {
            if(canWriteSettings())
            {
                if((pendingRequestType != -1) && (pendingRequestIndex != -1))
                    requestRingtonePermission(pendingRequestType, pendingRequestIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is treated
     * as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager  telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null)
            return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            return true;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and for type 1 that the device has a phone radio. Only then is
     * SetRingtoneService started with the item, its folder and the type. Each failed check shows
     * its own toast.
     */
    private void setSound(int index, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null) {
                    // a live stream can't be used as a ringtone
                    if(!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only type 1 is refused there.
                        if(isPhoneDevice() || (type != 1)) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    /**
     * Maps the types used by setSound to their display names.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case 1: 
                return getString(R.string.ringtone);
            case 2: 
                return getString(R.string.notification_sound);
            case 4: 
                return getString(R.string.alarm_sound);
        }

        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Builds e.g. "Song (Artist, Album)" from whichever metadata is set, appends the URI for
     * remote items and uses the URI when there is no title. A non-empty result is wrapped in
     * listening_to; a null item gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            // With no title the uri is used instead. With neither, the result stays empty.
            if((title == null) || (title.length() == 0)) {
                title = item.uri;
                if((title != null) && (title.length() > 0))
                    nowPlayingText = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Examples: title "Intro" with artist "Trio" only gives "Intro (Trio)". With album
                // "Live" only it gives "Intro (Live)".
                if(haveArtist || haveAlbum || haveYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");
                    if(haveArtist) {
                        builder.append(artist);
                        if(haveAlbum)
                            builder.append(", ").append(album);
                        if(haveYear)
                            builder.append(", ").append(year);
                    } else if(haveAlbum) {
                        builder.append(album);
                        if(haveYear)
                            builder.append(", ").append(year);
                    } else if(haveYear)
                        builder.append(year);
                    builder.append(")");
                    title = builder.toString();
                }

                // Remote items always get their uri appended after a space.
                if(item.isRemote()) {
                    if(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlayingText = title;
            }
        }

        // An empty text is returned unwrapped, so callers can test its length and substitute the
        // app name.
        if(nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Previous and
     * next use the service when it plays this list, and otherwise just move the local index and
     * redraw the rows. The shuffle indicator toggles, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new
                        Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145019");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent = new
                        Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new
                        Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                // Only when the service plays this list do previous and next move real playback.
                boolean currentServicePlaylist = isCurrentPlaylistActive();
                if(currentServicePlaylist) {
                    Intent serviceIntent = new
                        Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                boolean currentServicePlaylist = isCurrentPlaylistActive();
                if(currentServicePlaylist) {
                    Intent serviceIntent = new
                        Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the next tap turns shuffle
                // off.
                ShuffleMode playMode = getPlayMode();
                if(playMode == ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Shows the spinner in place of the refresh item when the menu exists. Before that, it sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred spinner request, so a later menu creation does not start one.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }


    /**
     * Updates only when the service plays this list. Time text shows the service position, or
     * "0:00" when the service is inactive or reports -1. While playing, the one-second progress
     * loop is restarted, and the play and pause buttons are set to match.
     */
    void updatePlaybackState() {
        if((audioService != null) && isCurrentPlaylistActive()) {
            if(audioService.isActive()) {
                // The title is read from the service only when the cached view was cleared, by
                // onStop or playTrackAt.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if(position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying()) {
                    if(timeCurrentView != null) {
                        // Any pending run is removed first, so repeated calls never leave two
                        // progress loops ticking.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Makes the service use the given playlist, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service holds no playlist, it
        // simply receives the new one.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if(currentServicePlaylist != null) {
                Playlist.ensureInitialized();
                // The check uses the playlist field. Both callers in this class have already set
                // it to newPlaylist, so this compares the service's list with the incoming one.
                if(!currentServicePlaylist.matches((Object) playlist)) {
                    // A service playing a different playlist keeps it, and the method returns
                    // without handing anything over.
                    if(!currentServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is reused only while it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri.
                    int index = currentServicePlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null) {
                            // Example: the service's index is -1 but it is playing uri U. If U is
                            // the fifth track of the new list, that track becomes current.
                            index = newPlaylist.indexOf(trackItem);
                            if(index == -1)
                                index = newPlaylist.indexOf(trackItem.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or one beyond the new list leaves the new list's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the player state so rows drawn from the new list show the correct playing
                // or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a null or empty name or an unbound cache service. Otherwise the cache service
     * resolves the name to a path, which is checked on disk.
     */
    private boolean isCachedFileExisting(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Cleared in onStop and looked up again on demand by progressRunnable and the Stopped
     * broadcast.
     */
    private SeekBar seekBar;
    /**
     * Each run copies the service position to the seek bar and time text. It posts itself again
     * one second later, but only while the service is playing, so pausing or stopping ends the
     * loop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                int position;
                if(seekBar == null)
                    seekBar = findViewById(R.id.seekbar);
                if(seekBar != null) {
                    position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if(audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Expects the binder to be a ServiceBinder and takes the service from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackState();
            if((audioService != null) && isCurrentPlaylistActive()) {
                if (audioService.getState() == PlayerState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            if((playlist != null) && (audioService != null)) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this list, with auto-start
                // off.
                if((currentServicePlaylist == null) || (currentServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if(playlist.isSamePlaylist(currentServicePlaylist)) {
                    // the service is playing the same playlist, so use its copy
                    playlist = currentServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter switches to the service's copy too, so rows show the service's
                    // current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(currentServicePlaylist);
                }

                // Autoplay is repeated here because the playlist may have been ready before the
                // service connected, when refreshAdapter could not start playback. As in
                // refreshAdapter, the track starts only when the service is stopped, or paused on
                // a different playlist. Both flags are cleared so it happens only once.
                boolean mayStart = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(mayStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if(mayStart)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }
    };
    /**
     * On connection the cache service first selects audio_cache.dat and then merges
     * Radio145019_cache.dat into it, in that order. On disconnection the pending metadata task is
     * dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            pendingTask = null;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145019_cache.dat");
        }
    };

    /**
     * Asks the manager to load Radio145019_playlist.json, passing the greatest acceptable age in
     * milliseconds. The outcome arrives as the broadcasts PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.action.LOAD",
                                    null, Radio145019.this, Radio145019_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145019_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager.action.SAVE",
            null, Radio145019.this, Radio145019_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145019_playlist.json");
        // The list must be placed in the manager's static slot before startService, because the
        // SAVE request carries only the file name.
        Radio145019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looks up the time view lazily, so calls made before the view exists are simply ignored.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = findViewById(R.id.track_title);
        if(this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void updatePlayPauseButtons(boolean updateplayButtonVisibility) {
        // The pause button is shown only when playback is requested and the service is on this
        // list. Exactly one of play and pause is visible.
        boolean showPause = updateplayButtonVisibility && isCurrentPlaylistActive();

        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            // The Toast is created once with empty text and reused by later calls, each of which
            // sets the text before showing it.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
