/*
 * Runs the radio playlist screen. It gets a playlist either by building it straight from resource
 * arrays or by having Radio145018_PlaylistManager load or expand it, shows it in a RecyclerView
 * through PlaylistAdapter, and controls AudioService by sending it play, pause, stop, previous and
 * next intents. onStart binds the service and registers three local-broadcast receivers, and
 * onStop unbinds and unregisters them, so the screen follows playback only between those two
 * calls. On connection or after a load, the screen either adopts the service's playlist or hands
 * its own to the service; AudioServiceReceiver then copies service state into the buttons, time
 * text, seek bar and title only while both hold the same playlist. Row context menus lead to
 * track-info dialogs filled by background tasks, to cache downloads, to sharing, and to ringtone
 * setting once the write-settings and storage permissions are granted.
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
import android.content.res.AssetManager;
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
import android.content.pm.PackageManager;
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
 * The activity is its own click, item-click and context-menu listener: refreshPlaylistView passes
 * `this` to PlaylistAdapter in all three roles. Row taps therefore arrive in onItemClick and long
 * presses in onCreateContextMenu, while the control buttons wired in onCreate arrive in onClick.
 */
public class Radio145018 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Listens for intents from the audio service and attempts to update the UI.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each action is matched by string equality against the same constants that onStart puts
         * into this receiver's IntentFilter, so an action added to one place must be added to the
         * other.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing changes while the service is unbound or is playing a playlist with another
            // identity. isPlayingThisPlaylist returns false when audioService or playlist is null,
            // so the early return also covers the time before onServiceConnected has run.
            if (!Radio145018.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name. Enum.valueOf throws
                // IllegalArgumentException for a name that matches no constant and
                // NullPointerException when the extra is absent, so the service must always send
                // the STATE extra with this action.
                AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(stateStr);

                switch (currentState) {
                    // A new track is starting: the title is taken from the service, pause is shown
                    // instead of play, the blinking time is stopped and left visible, and the seek
                    // bar and time are reset to zero so the previous track's position does not
                    // linger.
                    case Preparing:
                        if (Radio145018.this.audioService != null) {
                            Radio145018.this.setTrackTitle(Radio145018.this.audioService.getNowPlayingText());
                        }
                        Radio145018.this.updatePlayButtons(true);
                        if (Radio145018.this.blinkController != null && Radio145018.this.currentTimeView != null) {
                            Radio145018.this.blinkController.stop();
                            Radio145018.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio145018.this.progressSeekBar != null) {
                            Radio145018.this.progressSeekBar.setProgress(0);
                        }
                        Radio145018.this.setTimeText("0:00");
                        break;
                    // updatePlaybackUi reposts progressUpdater, which keeps the time text and seek
                    // bar moving once a second for as long as the service reports isPlaying.
                    case Playing:
                        Radio145018.this.updatePlaybackUi();
                        Radio145018.this.updatePlayButtons(true);
                        if (Radio145018.this.blinkController != null && Radio145018.this.currentTimeView != null) {
                            Radio145018.this.blinkController.stop();
                            Radio145018.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinkController, which hides and
                    // shows the time text on each tick until a later state stops it.
                    case Paused:
                        Radio145018.this.updatePlayButtons(false);
                        if (Radio145018.this.blinkController != null) {
                            Radio145018.this.blinkController.start();
                        }
                        break;
                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset; if the layout has no seekbar, only the time text is reset.
                    case Stopped:
                        if (Radio145018.this.progressSeekBar == null) {
                            Radio145018.this.progressSeekBar = (SeekBar) Radio145018.this.findViewById(R.id.seekbar);
                        }
                        if (Radio145018.this.progressSeekBar != null) {
                            Radio145018.this.progressSeekBar.setProgress(0);
                        }
                        Radio145018.this.setTimeText("0:00");
                        Radio145018.this.updatePlayButtons(false);
                        if (Radio145018.this.blinkController != null && Radio145018.this.currentTimeView != null) {
                            Radio145018.this.blinkController.stop();
                            Radio145018.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track string, so a
                        // "no track" message set by NOW_PLAYING_TEXT_CHANGED stays in place after
                        // a stop.
                        if (Radio145018.this.statusText != null && !Radio145018.this.statusText.equals(Radio145018.this.getString(R.string.no_track))) {
                            Radio145018.this.setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows, because each row's playing indicator
                // depends on the service state. recyclerView is assigned in onCreate, before this
                // receiver is registered in onStart.
                RecyclerView.Adapter adapter = Radio145018.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches write the position into the time text. The seek bar is updated
                // only when it has already been resolved, and a missing SEEK_POSITION extra is
                // read as 0.
                if (Radio145018.this.progressSeekBar != null) {
                    int curPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    Radio145018.this.progressSeekBar.setProgress(curPosition);
                    Radio145018.this.setTimeText(TimeFormatter.format(curPosition));
                } else {
                    int curPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    Radio145018.this.setTimeText(TimeFormatter.format(curPosition));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no_track string. Non-empty text is replaced by ""
                // when the service is Stopped and the title is not no_track. Example: a stopped
                // service sending "Song A" while the title reads "Song B" clears the title instead
                // of showing "Song A".
                String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio145018.this.getString(R.string.no_track);
                } else if (Radio145018.this.audioService != null && Radio145018.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio145018.this.statusText != null && !Radio145018.this.statusText.equals(Radio145018.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio145018.this.setTrackTitle(text);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // A null ERROR_MESSAGE leaves the current title unchanged; otherwise the error
                // text takes the title's place until the next state or text broadcast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio145018.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Unused broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listens for intents from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * onStart registers this receiver for RINGTONE_SET and ERROR and onStop unregisters it.
         * Both actions are matched, but neither branch changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Listens for intents from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED share one procedure. They replace this.playlist with the manager's
         * current playlist, re-aim the service at it, and redraw. NOT_LOADED falls back to
         * expanding from resources, and ERROR stops the spinner only for a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This is decided before this.playlist is replaced, against the old playlist. It is
            // true when the service is bound and either has no playlist or has one with the same
            // identity as the one this screen showed.
            boolean reconnectService = false;
            if ("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                reconnectService = Radio145018.this.audioService != null && (Radio145018.this.audioService.getPlaylist() == null || Radio145018.this.audioService.getPlaylist().isSamePlaylist(Radio145018.this.playlist));
                // The repeat mode is reset to OFF on every load. The shuffle mode is read through
                // getShuffleMode before the assignment below, so it comes from the old playlist;
                // reading it afterwards would return the loaded file's own mode and lose the
                // user's choice.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio145018.this.getShuffleMode();
                // The manager hands the result over through its static current-playlist slot, not
                // through the intent. A null result skips all of the steps below, including the
                // redraw.
                Playlist loadedPlaylist = Radio145018_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio145018.this.playlist = loadedPlaylist;
                    Radio145018.this.playlist.repeatMode = repeatMode;
                    Radio145018.this.playlist.shuffleMode = shuffleMode;
                    // The label lets `break syncPlaylist` leave the block before setPlaylist runs,
                    // so a service that is busy with an unrelated playlist keeps that playlist.
                    syncPlaylist:
                    if (Radio145018.this.audioService != null && loadedPlaylist != null) {
                        Playlist servicePlaylist = Radio145018.this.audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            // ensureInitialized runs before matches is called.
                            Playlist.ensureInitialized();
                            // When the service's playlist already matches the screen's, no index
                            // repair is needed and only the player state is copied below.
                            if (!servicePlaylist.matches(Radio145018.this.playlist)) {
                                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    break syncPlaylist;
                                }
                                // The service's own index is trusted only if it is not -1 and the
                                // item at that index equals the service's current item. Otherwise
                                // the current item is searched for in the loaded playlist, first
                                // as an item and then by URI. Example: the service is on index 4,
                                // but the reloaded list holds that track at 2, so indexOf yields
                                // 2.
                                int servicePosition = servicePlaylist.getCurrentIndex();
                                if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), Radio145018.this.audioService.getCurrentItem())) {
                                    AudioItem trackInfo = Radio145018.this.audioService.getCurrentItem();
                                    if (trackInfo != null) {
                                        servicePosition = loadedPlaylist.indexOf(trackInfo);
                                        if (servicePosition == -1) {
                                            servicePosition = loadedPlaylist.indexOf(trackInfo.uri);
                                        }
                                    } else {
                                        servicePosition = -1;
                                    }
                                }
                                // An unusable index, such as -1 when the current item is not
                                // found, leaves the loaded playlist's own current index as it is.
                                if (loadedPlaylist.isValidIndex(servicePosition)) {
                                    loadedPlaylist.setCurrentIndex(servicePosition);
                                }
                            }
                            // The service's state is copied onto the loaded playlist, so the rows
                            // and the state written by saveListState reflect what is actually
                            // playing.
                            loadedPlaylist.playerState = Radio145018.this.audioService.getState();
                        }
                        // After this call the screen's field and the service both refer to
                        // loadedPlaylist, because this.playlist was assigned that same object
                        // above.
                        Radio145018.this.audioService.setPlaylist(loadedPlaylist);
                        Radio145018.this.audioService.playerType = 3;
                    }
                    // The list is redrawn first and then saved through the manager; the EXPANDED
                    // branch does not call savePlaylist, since expandPlaylist asks the manager to
                    // save after expanding.
                    Radio145018.this.refreshPlaylistView();
                    Radio145018.this.savePlaylist();
                    // audioService was non-null when reconnectService was computed, and only
                    // onDestroy sets it back to null, so it is not checked again here.
                    if (reconnectService) {
                        Radio145018.this.audioService.setPlaylist(Radio145018.this.playlist);
                        Radio145018.this.audioService.playerType = 3;
                    }
                    Radio145018.this.updatePlaybackUi();
                    // If the reloaded list belongs to a paused service, the blinking time is
                    // restarted, because refreshing the list does not go through the Paused branch
                    // of AudioServiceReceiver.
                    if (Radio145018.this.audioService != null && Radio145018.this.isPlayingThisPlaylist() && Radio145018.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio145018.this.blinkController != null) {
                            Radio145018.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays. expandPlaylist also starts the spinner, which the later EXPANDED or
                // ERROR broadcast stops.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same procedure as PLAYLIST_LOADED, except that nothing is saved here and the
                // paused blink is not restarted.
                reconnectService = Radio145018.this.audioService != null && (Radio145018.this.audioService.getPlaylist() == null || Radio145018.this.audioService.getPlaylist().isSamePlaylist(Radio145018.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio145018.this.getShuffleMode();
                Playlist loadedPlaylist = Radio145018_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio145018.this.playlist = loadedPlaylist;
                    Radio145018.this.playlist.repeatMode = repeatMode;
                    Radio145018.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist:
                    if (Radio145018.this.audioService != null && loadedPlaylist != null) {
                        Playlist servicePlaylist = Radio145018.this.audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.ensureInitialized();
                            if (!servicePlaylist.matches(Radio145018.this.playlist)) {
                                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    break syncPlaylist;
                                }
                                int servicePosition = servicePlaylist.getCurrentIndex();
                                if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), Radio145018.this.audioService.getCurrentItem())) {
                                    AudioItem trackInfo = Radio145018.this.audioService.getCurrentItem();
                                    if (trackInfo != null) {
                                        servicePosition = loadedPlaylist.indexOf(trackInfo);
                                        if (servicePosition == -1) {
                                            servicePosition = loadedPlaylist.indexOf(trackInfo.uri);
                                        }
                                    } else {
                                        servicePosition = -1;
                                    }
                                }
                                if (loadedPlaylist.isValidIndex(servicePosition)) {
                                    loadedPlaylist.setCurrentIndex(servicePosition);
                                }
                            }
                            loadedPlaylist.playerState = Radio145018.this.audioService.getState();
                        }
                        Radio145018.this.audioService.setPlaylist(loadedPlaylist);
                        Radio145018.this.audioService.playerType = 3;
                    }
                    Radio145018.this.refreshPlaylistView();
                    if (reconnectService) {
                        Radio145018.this.audioService.setPlaylist(Radio145018.this.playlist);
                        Radio145018.this.audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager reported no playlist, so the
                // refresh item does not stay busy forever.
                Radio145018.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a CacheState constant name; a missing extra is ignored,
                // but a name that matches no constant makes valueOf throw.
                String stateStr = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    CacheState currentState = CacheState.valueOf(stateStr);
                    switch (currentState) {
                        // Only a failed expansion stops the spinner; a failed save or load leaves
                        // the screen as it is.
                        case ERROR_EXPANDING:
                            Radio145018.this.stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    private static boolean isFirstLaunch = true;

    // Helpers and utility methods
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered:
     * onStart creates and registers it only when the field is null, and onStop unregisters it and
     * nulls the field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is created lazily by showStatusToast and reused, so quick repeated mode toggles
     * replace the visible text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Holds the last palette swatch reported to onToolbarSwatchReady; it is written only when the
     * swatch is not -1.
     */
    private int toolbarSwatchColor;
    /**
     * The track-info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * written to and read from the instance state, so an open info dialog keeps its text across a
     * configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * and onPrepareDialog re-applies it after layout through a posted Runnable.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is
     * compared with the no_track string to decide whether a stop clears the title, and it is saved
     * as "StatusText".
     */
    private String statusText;

    /**
     * -1 means not yet read; onCreate fills it from AppConfig, and it picks the app name used as
     * the fallback share text.
     */
    int stationId = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // This is needed for when the user changes rotation while viewing the track info
    private View trackInfoView;

    // Manages track info requests
    TrackInfoTask metadataTask;
    /**
     * Item whose details are being fetched for dialog 3. It is set before showDialog(3) and
     * cleared when showTrackInfo runs or the fetch fails or is cancelled; if it survives in the
     * saved state, onCreate restores it.
     */
    AudioItem pendingAudioItem;
    /**
     * onPrepareDialog compares a live stream's URI against this value through isNewHtml: an equal
     * URI skips a new metadata fetch. It is saved and restored under the key "LastBad7Html". Being
     * volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * The pending pair holds the context-menu group (1, 2 or 3) and the row index while the
     * permission dialogs and screens are open; -1 in either means nothing is pending, and every
     * outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when Playlist.isExpandable approves the resource arrays. It selects the manager load
     * path over a direct build in onCreate, gates the saving in onStop and the reload in
     * onRestart, and survives in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from the notification; it is cleared after its
     * single use, whether or not playback actually started.
     */
    private boolean shouldAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives in the saved state.
     */
    private boolean needRefreshAction;

    // Other action item state
    private MenuItem refreshMenuItem;

    // Audio playback
    private PlaybackMode playbackMode = PlaybackMode.STREAM; // Default = stream

    /**
     * The initial value is used only until applyToolbarColor replaces it with the theme's primary
     * color or a swatch title color.
     */
    private int primaryColor = 0xdfffffff; // off-white
    /**
     * Starts equal to primaryColor; when a toolbar theme resolves, it becomes the theme's text
     * color for that primary color.
     */
    private int accentColor = 0xdfffffff;

    // Used for seek bar
    private SeekBar progressSeekBar;
    /**
     * Resolved lazily by setTimeText. Besides showing the time, it carries the progressUpdater
     * posts and is the view that blinkController hides and shows.
     */
    private TextView currentTimeView;
    /**
     * playTrack and onStop null this reference; updatePlaybackUi treats null as a reason to fetch
     * the title from the service again, and setTrackTitle then resolves the view anew.
     */
    private TextView trackTitleView;

    /**
     * Looked up in onCreate after the controls stub is inflated, and again lazily by
     * updatePlayButtons; at most one of play and pause is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * While a flag is false, onCreateContextMenu adds no entry for that sound type and
     * onContextItemSelected ignores the matching group (1 ringtone, 2 notification, 3 alarm).
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the row-menu share entry (group 4); shareMenuEnabled decides whether the
     * toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop, so onStart does not bind a
     * second time while a connection is pending or already made.
     */
    private boolean bindingInProgress = false;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheServiceConnected and cacheServiceDisconnected.
     */
    private boolean cacheServiceBound;

    /**
     * The playlist this screen lists. When the service already holds a non-empty playlist with the
     * same identity, onServiceConnected replaces this field with the service's instance, so both
     * refer to one object.
     */
    private Playlist playlist;
    private MetadataLoader playbackSession;
    /**
     * True while the track-info dialog is open. OK and cancel clear it, and a restored true value
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Blink timer
    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the time text's visibility using timeBlinkOn as the next state. Example:
     * with the flag false, the first tick hides the view and sets the flag; the next tick shows it
     * again. Callers that stop the timer also force the view visible, since it may have stopped
     * while hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio145018.this.currentTimeView != null) {
                if (Radio145018.this.timeBlinkOn) {
                    Radio145018.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio145018.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio145018.this.timeBlinkOn = !Radio145018.this.timeBlinkOn;
            }
        }
    });

    /**
     * Connects the screen to AudioService: it stores the service, redraws the controls, and
     * reconciles the playlists before honouring any pending auto-play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceReference; everything after this
            // line checks audioService for null before using it.
            Radio145018.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio145018.this.serviceBound = true;
            Radio145018.this.updatePlaybackUi();
            // A service that is already paused on this playlist gets the blinking time straight
            // away, because no Paused broadcast will arrive for a state that existed before
            // binding.
            if (Radio145018.this.audioService != null && Radio145018.this.isPlayingThisPlaylist() && Radio145018.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Radio145018.this.blinkController != null) {
                    Radio145018.this.blinkController.start();
                }
            }
            // A non-empty service playlist with the same identity is adopted, replacing the
            // screen's own copy in the adapter. A missing or empty service playlist is replaced by
            // the screen's. A service playing another non-empty playlist is left alone.
            if (Radio145018.this.playlist != null && Radio145018.this.audioService != null) {
                Playlist servicePlaylist = Radio145018.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio145018.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio145018.this.playlist = servicePlaylist;
                        Radio145018.this.audioService.playerType = 3;
                        Radio145018.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio145018.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio145018.this.audioService.setPlaylist(Radio145018.this.playlist);
                    Radio145018.this.audioService.playerType = 3;
                    Radio145018.this.audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index takes precedence over the plain auto-play flag.
                // Both are cleared after use, so the rebind in onStart after onStop does not
                // restart playback. As in refreshPlaylistView, playback starts only when the
                // service is stopped, or paused on a different playlist.
                boolean mayStart = Radio145018.this.audioService.isStopped() || (Radio145018.this.audioService.isPaused()
                        && !Radio145018.this.playlist.isSamePlaylist(Radio145018.this.audioService.getPlaylist()));
                if (Radio145018.this.autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        Radio145018.this.playTrack(Radio145018.this.autoPlayTrackIndex);
                    }
                    Radio145018.this.autoPlayTrackIndex = -1;
                    Radio145018.this.shouldAutoPlay = false;
                } else if (Radio145018.this.shouldAutoPlay) {
                    if (mayStart) {
                        Radio145018.this.playTrack(0);
                    }
                    Radio145018.this.shouldAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio145018.this.serviceBound = false;
        }
    };
    /**
     * Set from the "AutoPlayTrack" extra on a fresh launch only, so a rotation does not replay it;
     * -1 means no request, and it is reset after first use.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio145018.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio145018.this.cacheServiceConnected();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio145018.this.cacheServiceDisconnected();
        }
    };

    /**
     * Marks the cache binding live, then calls selectCache for "audio_cache.dat" and loadAndMerge
     * for this screen's own cache file, in that order, on each connection.
     */
    void cacheServiceConnected() {
        this.cacheServiceBound = true;
        this.audioCacheService.selectCache("audio_cache.dat");
        this.audioCacheService.loadAndMerge("Radio145018_cache.dat");
    }

    /**
     * Clears the bound flag and drops playbackSession; audioCacheService itself is not nulled
     * here.
     */
    void cacheServiceDisconnected() {
        this.cacheServiceBound = false;
        this.playbackSession = null;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The dialog code uses it to remove dialogs and show toasts from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Updates the position display and, while the service reports isPlaying, reposts itself for
     * 1000 ms later, so updates stop on their own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio145018.this.audioService != null) {
                if (Radio145018.this.progressSeekBar == null) {
                    Radio145018.this.progressSeekBar = (SeekBar) Radio145018.this.findViewById(R.id.seekbar);
                }
                if (Radio145018.this.progressSeekBar != null) {
                    int curPosition = Radio145018.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time text then shows
                    // "0:00" and -1 is still passed to the seek bar.
                    if (curPosition != -1) {
                        Radio145018.this.progressSeekBar.setProgress(curPosition);
                        Radio145018.this.setTimeText(TimeFormatter.format(curPosition));
                    } else {
                        Radio145018.this.progressSeekBar.setProgress(curPosition);
                        Radio145018.this.setTimeText("0:00");
                    }
                    if (Radio145018.this.audioService.isPlaying()) {
                        Radio145018.this.progressSeekBar.postDelayed(Radio145018.this.progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated. setTimeText has just
                    // resolved currentTimeView, which then carries the next post.
                    int curPosition = Radio145018.this.audioService.getPosition();
                    if (curPosition != -1) {
                        Radio145018.this.setTimeText(TimeFormatter.format(curPosition));
                    } else {
                        Radio145018.this.setTimeText("0:00");
                    }
                    if (Radio145018.this.audioService.isPlaying()) {
                        Radio145018.this.currentTimeView.postDelayed(Radio145018.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string, also used as the toolbar title in onCreate.
        return getString(R.string.Radio145018_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none was found; the controls bar keeps its color and only the title
     * color is passed on. applyToolbarColor in turn treats -1 as "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up,
     * because play, pause and stop live in radio_controls, and the recycler must exist before any
     * playlist path calls refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145018_activity_title);

        ViewStub controlsStubView = findViewById(R.id.music_controls);
        if (controlsStubView != null) {
            controlsStubView.setLayoutResource(R.layout.radio_controls);

            // With the inflated id set to View.NO_ID, the inflated layout keeps the id it has in
            // radio_controls instead of taking the stub's id.
            controlsStubView.setInflatedId(View.NO_ID);

            if (controlsStubView.inflate() == null) {
                controlsStubView.setVisibility(View.GONE);
            }
        }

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
        // R.id.recycler is required: the next line dereferences it, and later methods use
        // recyclerView without null checks.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean shouldStartService = false;

        if (this.stationId == -1) {
            this.stationId = AppConfig.getStationId(this);
        }
        // Restores the fields written by onSaveInstanceState under the same keys. A restored
        // pending item means a details fetch was in progress, which is reflected in the later load
        // age.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                shouldStartService = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once, before the service connects and may replace
            // it.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read only when there is no saved state, and shouldAutoPlay is
        // false for restored instances and for launches from the notification, so neither a
        // rotation nor tapping the notification restarts playback.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built here from the arrays. If the manager is already loading or expanding,
        // only the refresh option and the spinner are set up, and the result arrives through
        // PlaylistManagerReceiver.
        if (!Radio145018_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist can be expanded
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145018_track_types, R.array.Radio145018_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when the info dialog or a details fetch was restored;
                // otherwise it is 86,400,000 ms, one day.
                startPlaylistLoad(this.showingTrackInfo || shouldStartService ? 0 : 86400000);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio145018/radio_playlist_15";
                Playlist.PlaylistExpander builder2 = builder.addTracks(this, R.array.Radio145018_track_files, R.array.Radio145018_track_titles, R.array.Radio145018_track_descriptions, R.array.Radio145018_track_types);
                // The resource arrays are zipped into tracks under the folder
                // "Radio145018/radio_playlist_15", which later prefixes asset names in
                // onPrepareDialog and is passed to SetRingtoneService.
                builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Set shuffle mode
                builder2.shuffleMode = getShuffleMode();
                // Set repeat mode
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id expandPlaylist uses, so playlists from
                // both build paths carry the same identity.
                builder2.playlistId = getClass().getName();
                this.playlist = builder2.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Fresh start, so check if the playlist can be expanded
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145018_track_types, R.array.Radio145018_track_files);
                if (this.playlistExpandable) {
                    // Allow refreshing
                    this.needRefreshAction = true;
                }
            }
            if (Radio145018_PlaylistManager.isExpanding(this)) {
                // Show a spinner in the action bar until playlist is expanded
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad loads into the contentAdLayout container; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when the default display is available.
            this.lastRotation = display.getRotation();
        }

        // Applies the theme color before any palette swatch arrives; onToolbarSwatchReady applies
        // the swatch's title color later.
        applyToolbarColor(-1);
    }

    /**
     * Given -1, it takes the primary color of the theme named by the toolbar_theme attribute; if
     * that attribute resolves to nothing, primaryColor keeps its previous value. Any other value
     * is used as is. The play, pause and stop icons are then tinted with SRC_IN, and the title and
     * time text are colored, all with primaryColor.
     */
    private void applyToolbarColor(int colorFound) {
        ImageView playImageView;
        ImageView pauseImageView;
        TextView titleTextView;
        TextView timeView;
        ImageView stopImageView;

        if (colorFound == -1) {
            int paletteThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteThemeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteThemeResId));
            }
        } else {
            this.primaryColor = colorFound;
        }
        this.accentColor = this.primaryColor;
        int paletteThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteThemeResId != 0) {
            this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteThemeResId), this.primaryColor);
        }
        playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        stopImageView = findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        // Lowercases the literal, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The adapter is created once with `this` in all three listener roles; later calls only swap
     * in the current playlist. The list position is then restored, and a pending auto-play request
     * is consumed under the same rule as in onServiceConnected. Without a bound service, the
     * request is left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio145018));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean isCorrectPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Playback starts when the service is stopped, or paused on another playlist;
                    // a service that is playing, or paused on this same list, is not interrupted.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCorrectPlaylist)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                    this.shouldAutoPlay = false;
                } else if (this.shouldAutoPlay) {
                    boolean isCorrectPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCorrectPlaylist)) {
                        playTrack(0);
                    }
                    this.shouldAutoPlay = false;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145018");
    }

    /**
     * The playlist's current index moves even when the service is unbound. The play intent is sent
     * only when the adapter has an item at that index and a service reference exists;
     * trackTitleView is cleared so that the next updatePlaybackUi takes the title from the
     * service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
            startService(playIntent);
            this.trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, and
            // updatePlaybackUi then runs from onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(playIntent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both. Group 6 (track info) is added only when the row has an
     * item, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the superclass, and every handled group returns true.
     * Group 6 stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null && (selectedItem = this.playlist.getItem(listIndex)) != null) {
                this.pendingAudioItem = selectedItem;
                showDialog(3);
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 need permission to write system settings first. Without it, the system
            // settings screen is opened and onActivityResult resumes; with it,
            // setRingtoneWithPermission goes on to the storage permission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, listIndex);
                    } else {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, listIndex);
                    } else {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, listIndex);
                    } else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;
            // The share text comes from buildListeningText. When that is empty, the listening_to
            // text with the app name is used; a missing playlist or item shows a toast and sends
            // nothing.
            case 4:
                if (this.shareEnabled) {
                    String extraText;
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem itemToShare = this.playlist.getItem(listIndex);
                        if (itemToShare != null) {
                            String listeningTo = buildListeningText(itemToShare);
                            if (listeningTo.length() == 0) {
                                extraText = getString(R.string.listening_to, AppConfig.getAppName(this, this.stationId));
                            } else {
                                extraText = listeningTo;
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", extraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Queues a download whose completion starts playback. The play PendingIntent carries
            // the track index, player type, playlist id, manager prefix and title, and it nests a
            // second PendingIntent that reloads the saved playlist. Each PendingIntent gets its
            // own fresh request code, because PendingIntents that differ only in their extras are
            // not told apart.
            case 11:
                if (this.playlist != null && (selectedItem = this.playlist.getItem(listIndex)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.nextRequestCode();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = selectedItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", listIndex);
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145018_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", trackTitle);
                    }
                    Intent startPlaylistManagerIntent = Radio145018_PlaylistManager.createLoadIntent(this, "Radio145018_playlist.json");
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), startPlaylistManagerIntent, 0));
                    PendingIntent startPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (startPlayIntent != null) {
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the play PendingIntent starts the cache
                        // service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(selectedItem.uri, false, true, startPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", startPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145018");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same download as group 11 but without the play PendingIntent, with AUTOPLAY set to
            // false on the fallback intent.
            case 12:
                if (this.playlist != null && (selectedItem = this.playlist.getItem(listIndex)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(selectedItem.uri);
                    } else {
                        Intent downloadIntent2 = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent2.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selectedItem.uri);
                        downloadIntent2.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                        startService(downloadIntent2);
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null && (selectedItem = this.playlist.getItem(listIndex)) != null) {
                    this.audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145018");
                break;
            case 15:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145018");
                break;
            // Pause and stop (groups 16 and 17) act only on the row that is the current track of
            // the playlist the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // The current track is stopped before setSize writes 0 for its URI. For any other row
            // only setSize runs, and only when the cache service is bound; the rows are redrawn
            // only when a size was written.
            case 18:
                boolean markedAsExplicit = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(listIndex), 0);
                        }
                        markedAsExplicit = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(listIndex), 0);
                        markedAsExplicit = true;
                    }
                    if (markedAsExplicit) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly through the bound cache service or else
            // through a DELETE intent.
            case 19:
                if (this.playlist != null && (selectedItem = this.playlist.getItem(listIndex)) != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCache(selectedItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Compares playlist identity, not content; it is false whenever the service or the playlist is
     * missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The pending pair is stored before anything else, because the dialog and permission callbacks
     * read it later. Without storage permission, the user gets either a rationale dialog or a
     * direct request whose request code is the ringtone type; with it, group 1 maps to sound type
     * 1, group 2 to 2 and group 3 to 4.
     */
    private void setRingtoneWithPermission(int ringtoneType, int listIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            String permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK starts the runtime request. The negative button shares this listener
                        // and clears the pending pair, as does cancelling the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type doubles
                                // as the permission request code, so onRequestPermissionsResult
                                // can tell the three requests apart.
                                ActivityCompat.requestPermissions(Radio145018.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio145018.this.pendingPermissionType);
                                return;
                            default:
                                Radio145018.this.pendingPermissionType = -1;
                                Radio145018.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio145018.this.pendingPermissionType = -1;
                        Radio145018.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is due, so the request is made at once; the result comes back in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        switch (this.pendingPermissionType) {
            case 1:
                setSystemSound(this.pendingTrackIndex, 1);
                break;
            case 2:
                setSystemSound(this.pendingTrackIndex, 2);
                break;
            case 3:
                setSystemSound(this.pendingTrackIndex, 4);
                break;
        }
        // Cleared after the sound is set, so a later permission result cannot act on a stale row.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both the OK and the Cancel buttons and tells them apart by `which`;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 map to sound types 1, 2 and 4, as in setRingtoneWithPermission. An
     * empty result array, as happens when the request is interrupted, counts as a denial. The
     * pending pair is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestPermissionCode, String[] strArr, int[] grantResults) {
        switch (requestPermissionCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestPermissionCode, strArr, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shows the rationale, and on OK opens the system screen that lets this package modify system
     * settings, using request code 50; onActivityResult checks the permission again on return.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int listIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = listIndex;
        showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        Radio145018.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Radio145018.this.pendingPermissionType = -1;
                        Radio145018.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio145018.this.pendingPermissionType = -1;
                Radio145018.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; it compares without
     * storing anything.
     */
    private boolean isNewHtml(String badHtml) {
        if (badHtml == null || badHtml.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its children; both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog metadataDialog;
        final ProgressDialog metadataDialog2;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio145018.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio145018.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running task
            // and removes the dialog, so the next showDialog(3) builds a fresh one and
            // onPrepareDialog starts a new fetch.
            case 3:
                metadataDialog = new ProgressDialog(this);
                metadataDialog2 = metadataDialog;
                metadataDialog2.setMessage(getString(R.string.getting_track_info));
                metadataDialog2.setIndeterminate(true);
                metadataDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio145018.this.metadataTask != null) {
                            Radio145018.this.metadataTask.cancel(true);
                            Radio145018.this.metadataTask = null;
                            Radio145018.this.pendingAudioItem = null;
                            Radio145018.this.removeDialog(3);
                        }
                    }
                });
                return metadataDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeading;
        TextView textView;
        View artistLine;
        View albumHeading;
        View albumLine;
        View yearHeading;
        View yearLine;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        final ScrollView scrollView;
        switch (id) {
            case 2:
                // Each optional section (artist, album, year, stream metadata, description) hides
                // its heading, divider line and text together when its field is null or empty, so
                // no empty heading is left behind; a missing title shows track_has_no_title
                // instead.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(this.trackInfoTitle);
                        }
                    }
                    artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling right away would be limited by the old content height.
                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio145018.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            case 3:
                // Live streams fetch stream metadata if the URI is new and otherwise show the item
                // with empty metadata; other items read tags from the asset or from the stream
                // URI. Each task reports back through a listener that receives this activity and
                // the item.
                final AudioItem audioItem = this.pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingAudioItem = audioItem;
                            MetadataFetchTask.DownloadListener statusListener = new Radio145018$15(this, audioItem);
                            MetadataFetchTask trackInfoTask = new MetadataFetchTask(statusListener);
                            this.metadataTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // A URI equal to lastBadHtml skips the network fetch and shows the info
                        // dialog with ShoutcastInfo.empty().
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingAudioItem = audioItem;
                    TrackInfoListener tagListener = new Radio145018$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        this.metadataTask = assetTask;
                        try {
                            AssetManager assetManager = getAssets();
                            String filename = audioItem.uri;
                            // Asset names are prefixed with the playlist folder when it is set.
                            // Example: URI "track1.mp3" with the folder
                            // "Radio145018/radio_playlist_15" opens
                            // "Radio145018/radio_playlist_15/track1.mp3"; a null or empty folder
                            // opens "track1.mp3".
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (!(assetFolder == null || "".equals(assetFolder))) {
                                filename = assetFolder + "/" + filename;
                            }
                            final AssetFileDescriptor afd = assetManager.openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingAudioItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio145018.this.removeDialog(3);
                                        Toast.makeText(Radio145018.this, "Unable to load local item details", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets have their tags read from the
                    // URI by StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(tagListener);
                    this.metadataTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                    return;
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio145018.this.removeDialog(3);
                            Toast.makeText(Radio145018.this, "Unable to load track details", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The fetch state is cleared at once, and all UI work is posted to the handler, so this may be
     * called from a task callback. The posted work removes the progress dialog, fills the
     * track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio145018.this.removeDialog(3);
                    // Null or the shared empty instance, compared by identity, means no stream
                    // metadata: the title is the item's alone and the metadata section is blank.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Radio145018.this.trackInfoTitle = item.title;
                        Radio145018.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio One" with song title "Song A" gives "Radio
                        // One", two line separators, then "Song A"; an empty song title leaves
                        // only "Radio One".
                        if (info.getSongTitle().length() > 0) {
                            Radio145018.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio145018.this.trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // (status other than 0 counts as online), current and unique listeners,
                        // peak, maximum, and bitrate.
                        Radio145018.this.trackInfoShoutcast = Radio145018.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio145018.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Radio145018.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Radio145018.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Radio145018.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    // These fields are cleared because this path has no tag data; the description
                    // comes from the playlist item and the scroll starts at the top.
                    Radio145018.this.trackInfoArtist = "";
                    Radio145018.this.trackInfoAlbum = "";
                    Radio145018.this.trackInfoYear = "";
                    Radio145018.this.trackInfoDescription = item.description;
                    Radio145018.this.trackInfoScrollY = 0;
                    Radio145018.this.showingTrackInfo = true;
                    Radio145018.this.showDialog(2);
                    Radio145018.this.isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the system settings screen, a granted permission re-enters
        // setRingtoneWithPermission with the pending pair, which then checks storage permission; a
        // refusal clears the pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // The ringtone menu entry is hidden, and setSystemSound refuses type 1, when this reports
        // no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid with an item,
     * not a live stream, and, for type 1, telephony. Each failure shows its own toast; on success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSystemSound(int listIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(listIndex)) {
                    selectedItem = this.playlist.getItem(listIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound types 1, 2 and 4 used by setSystemSound; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)". A
     * shareable item then appends a space and its URI. Without a title the URI alone is used, and
     * with neither the empty string is returned.
     */
    private String buildListeningText(AudioItem selectedItem) {
        String trackTitle = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (selectedItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + selectedItem.uri;
                }
                trackTitle = title;
            } else if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
                trackTitle = selectedItem.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to format; an empty one stays empty, so
        // callers can substitute the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, new Object[]{trackTitle}) : trackTitle;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent playbackIntent;
            switch (v.getId()) {
                // Play, pause and stop need a service reference and do nothing without one. Play
                // first hands the service this playlist and its current index, or 0 when there is
                // no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        playbackIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playbackIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playbackIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        startService(playbackIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145018");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Previous and next are sent to the service only when it plays this playlist;
                // otherwise only the screen's playlist index moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode reports.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
                // playlist's mode, or from OFF when there is no playlist.
                case R.id.indicator_repeat:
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
                default:
                    break;
            }
        }
    }

    /**
     * The mode is applied to the service and to the playlist and saved under "REPEAT_MODE" with
     * commit, which writes synchronously; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Sets the mode on both the screen's playlist and the service's, which may be one object, and
     * saves it under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist currentServicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            currentServicePlaylist = this.audioService.getPlaylist();
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Falls back in order: the screen's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // Preferences shared through this fixed file name, separate from the per-activity
        // preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences; 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that case is stored as 0.
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        // The player state and current index are stored along with the scroll
                        // position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED manager state expands the
        // list again, and SAVED loads it with the one-day maximum age; other states leave the list
        // as it is.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            CacheState state = Radio145018_PlaylistManager.getStatus(this);
            if (state == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (state == CacheState.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause, so refreshPlaylistView can restore it later.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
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
    public void onStart() {
        super.onStart();
        // The playback mode is re-read from preferences on each start.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action unless a binding is already made or pending;
        // onServiceConnected then reconciles playlists and redraws.
        if (!(this.serviceBound || this.bindingInProgress)) {
            this.bindingInProgress = true;
            Intent bindServiceIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            bindServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(bindServiceIntent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after the previous unregistration.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Until the service connects, this redraw does nothing, because isPlayingThisPlaylist is
        // false; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio145018_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops any running cache sync before the screen is hidden.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A completed or a pending binding is unbound. Unbinding resets both flags so that onStart
        // binds again.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.playbackServiceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so that the next setters look the views up again.
        this.trackTitleView = null;
        this.progressSeekBar = null;
        stopRefreshAnimation();
        // The blinking and the progress updates start again when the service connects.
        this.blinkController.stop();
        // The time is left visible and its pending progress update removed.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // A running details fetch is cancelled and the service reference dropped, so no callback
        // reaches this activity after destruction.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being retained for a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read live from the dialog only
     * while it shows; otherwise none is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View vscrollView;
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            vscrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (vscrollView != null) {
                this.trackInfoScrollY = vscrollView.getScrollY();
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

    /**
     * The playlist is placed in the manager's static current-playlist slot, the same slot
     * PlaylistManagerReceiver reads after a load, before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.SAVE", null, this, Radio145018_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145018_playlist.json");
        Radio145018_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age in milliseconds;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.LOAD", null, this, Radio145018_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145018_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's slot with a playlist that has the folder, modes and id set but no
     * addTracks call; the track resource ids go as extras instead, and SAVE_AFTER_EXPANDING asks
     * for the result to be saved. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145018_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio145018/radio_playlist_15";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Set shuffle mode
        builder.shuffleMode = getShuffleMode();
        // Set repeat mode
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio145018_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145018_track_files);
        startIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145018_track_titles);
        startIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145018_track_descriptions);
        startIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145018_track_types);
        startIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145018_playlist.json");
        startIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshAnimation();
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier starts now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater ci = getMenuInflater();
        ci.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(ci, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; before the menu exists, it only
     * records the request in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon and clears any request that has not run yet.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before expanding, so the rebuilt list can scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145018");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // An active service supplies its now-playing text (ignored when empty or equal to
            // no_track) plus the URI of a remote item; otherwise the current playlist item is
            // described; an empty result falls back to the app name. Example: now playing "Song A"
            // on a remote stream gives the listening_to text, a space, then the URI.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String owningTitle = this.audioService.getNowPlayingText();
                    if (owningTitle != null && owningTitle.length() > 0 && !owningTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, owningTitle);
                    }
                    AudioItem curItem = this.audioService.getCurrentItem();
                    if (curItem != null && curItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + curItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, this.stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Works only when the service plays this playlist. An active service updates the time and,
     * when playing, replaces any queued progressUpdater with a single one a second later; an
     * inactive one shows "0:00".
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int curPosition = this.audioService.getPosition();
                if (curPosition != -1) {
                    setTimeText(TimeFormatter.format(curPosition));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        View playButton;
        // Another playlist playing counts as not playing here, so this screen keeps offering play.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        playButton = this.playButton;
        if (playButton != null) {
            // Play and pause swap visibility, so at most one of the two is visible; the stop
            // button is not touched.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        playButton = this.pauseButton;
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the reused toast is relabelled and shown
     * again.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * The view is resolved on first use and after onStop; a layout without time_current just skips
     * the text.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even if the view cannot be found, so the text still reaches the
        // saved state.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Checks whether the cache file with the given name exists on disk
    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty file name; the path comes from the service's
        // getPath.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * The activity field must be set before execute. doInBackground reads the activity's playlist
     * and services off the UI thread and returns whether any cache entry changed; onPostExecute
     * then redraws the rows. The first branch, with the service bound, also syncs playback states,
     * while the second only reconciles cached files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio145018 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem nowPlayingItem;
            boolean playlistPlaying;
            boolean nowPlaying;
            boolean cacheEnabled;
            boolean autoDownload;
            boolean changedItem = false;
            // Without a cache service nothing is checked, and the task returns false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With the cache disabled (cacheEnabled false) every file counts as missing. Cached
                // entries then lose their flag, and DOWNLOADED ones fall back to NONE.
                cacheEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Rows match the current item only when the service plays this playlist.
                    playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (playlistPlaying) {
                        nowPlayingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is used as the current item when another playlist
                        // plays, so no row matches.
                        nowPlayingItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each row, so onStop's cancel ends it early
                    // with whatever changes were made so far.
                    int playlistCount = this.activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            nowPlaying = item.isSameAs(nowPlayingItem);
                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone loses its cached flag and
                                    // counts as a change.
                                    boolean hasValidFile = cacheEnabled ? this.activity.isCachedFilePresent(cacheItem.fileName) : false;
                                    if (!hasValidFile) {
                                        this.activity.audioCacheService.setFlag(audioUri, false);
                                        changedItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidFile;
                                    if (cacheEnabled) {
                                        hasValidFile = this.activity.isCachedFilePresent(cacheItem.fileName);
                                    } else {
                                        hasValidFile = false;
                                    }
                                    if (hasValidFile) {
                                        this.activity.audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }
                                // The state read here is the one captured before any of the
                                // updates above, so a row changed to NONE is still judged by its
                                // earlier state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download starts QUEUED items that are downloadable
                                // and not live. Rows still marked PLAYING or STREAMING that are
                                // not the current track become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            this.activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !nowPlaying)) {
                                    this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changedItem = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves it unchanged.
                            if (playlistPlaying && nowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedItem = true;
                                } else {
                                    if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                        changedItem = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached-file flags are reconciled. The
                    // `continue` statements skip rows whose file is valid, or that are neither
                    // cached nor DOWNLOADED, so only real corrections set changedItem.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean hasValidFile = cacheEnabled ? this.activity.isCachedFilePresent(cacheItem.fileName) : false;
                                    if (hasValidFile) {
                                        continue;
                                    } else {
                                        this.activity.audioCacheService.setFlag(itemUri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidFile;
                                    if (cacheEnabled) {
                                        hasValidFile = this.activity.isCachedFilePresent(cacheItem.fileName);
                                    } else {
                                        hasValidFile = false;
                                    }
                                    if (hasValidFile) {
                                        this.activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changedItem = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changedItem);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed, and the rows are redrawn only if the
            // task was not cancelled and something changed.
            boolean changedItem = ((Boolean) result).booleanValue();
            if (!isCancelled() && changedItem && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
