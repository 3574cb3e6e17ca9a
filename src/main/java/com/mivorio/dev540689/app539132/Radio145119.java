/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. The playlist is either built at once
 * from resource arrays or requested from Radio145119_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, adapter update and service
 * hand-off. AudioServiceReceiver mirrors player state, position and now-playing text into the
 * control bar, while CacheUpdateTask reconciles AudioCacheService entries with files on disk. The
 * call order matters: onCreate builds the connections and starts the playlist request, onStart
 * binds and registers receivers, and onStop saves, unbinds and unregisters. Context menu actions
 * add track info dialogs, sharing, downloads and setting a track as ringtone, notification or
 * alarm sound behind runtime and write-settings permission checks.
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

import com.mivorio.dev540689.app539132.AudioService.PlayerState;
import com.mivorio.dev540689.app539132.Playlist.AdvanceMode;
import com.mivorio.dev540689.app539132.Playlist.LoadMode;
import com.mivorio.dev540689.app539132.Playlist.RepeatMode;
import com.mivorio.dev540689.app539132.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener of its own PlaylistAdapter, which setupPlaylistAdapter creates with this
 * activity passed in three times.
 */
public class Radio145119 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//region Configuration
	private static boolean firstRun = true;

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static parentChecker shared by every instance of this class, passing
		// the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource, so changing them needs no code
		// change here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio145119_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Matches the category string passed to Analytics.logEvent by the play, refresh and
		// context menu handlers below.
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	@Override
	protected void setContentView()
	{
        // This layout has to provide the music_controls stub, the recycler, the play, pause and
        // stop views and contentAdLayout that onCreate looks up by id.
        setContentView(com.mivorio.dev540689.app539132.R.layout.audio_main);
	}
	//endregion

	public class SetRingtoneReceiver extends BroadcastReceiver {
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
	 * Static, so it is created once when the class loads and shared by every instance of this
	 * activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new ActivityHelper();

	//region Helper classes
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * doInBackground and onPostExecute read the playlist, both services and the list through
		 * this reference, so it must be assigned before the task is executed.
		 */
		Radio145119 activity;

		@Override
		protected Boolean doInBackground(Void... args)
		{
			// Reconciles each playlist entry known to the cache with the files on disk and with
			// the player state, and returns true when any entry changed so that onPostExecute
			// redraws the list.
			Playlist currentPlaylist = activity.playlist;
			boolean ret = false;

            // Both the playlist and the cache service are needed; if either is missing nothing is
            // reconciled and the result stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The two cache settings are read once per run, so a setting changed during the
                // loop takes effect only on the next run.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                // Two passes exist: with a bound player the playing and paused marks are also kept
                // in step, without one only the cached flag and downloaded state are reconciled.
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem becomes
                    // AudioItem.empty(), so no track in this list counts as the current one.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop also tests isCancelled on each step, so cancel(true) in onStop ends
                    // a long scan between tracks.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Tracks the cache has never seen are skipped here; only the
                            // current-track block below can still touch them.
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                if (cacheItem.cached) {
                                    // A cached flag survives only while auto-caching is on and the
                                    // file is still present; for example with auto-cache off and
                                    // the file on disk, the flag is cleared and ret becomes true.
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(trackUri, false);
                                        ret = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    ret = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With prefetch on, queued entries start downloading only when the
                                // item is downloadable and not a live stream; starting a download
                                // does not set ret.
                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !currentTrack)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }

                            // The current track's cache state mirrors the player: STREAMING or
                            // PLAYING by isStreaming while playing, PAUSED while paused, and
                            // unchanged when the player is stopped.
                            if (playlistActive && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    ret = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and the DOWNLOADED state are
                    // reconciled; play state marks are left as they are.
                    int count = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            String trackUri = item.uri;

                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                if (cacheItem.cached) {
                                    // A flag that is still valid is skipped with continue, so ret
                                    // is set only when setFlag or setStatus was actually called.
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlag(trackUri, false);
                                } else {
                                    // Entries that are neither flagged nor downloaded need no work
                                    // here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                ret = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // True tells onPostExecute that at least one cache entry changed.
            return ret;
		}

		@Override
		protected void onPostExecute(final Boolean need_ui_update)
		{
			// Runs on the UI thread; a cancelled task or a run with no change leaves the list
			// alone, and all rows are redrawn because changed rows are not tracked by index.
			if (!isCancelled() && need_ui_update) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Overridden with an empty body, so a cancelled run never touches the list.
		 */
		@Override
		protected void onCancelled() {}
	}
	//endregion

	//region Members
	int stationId = -1;
	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null test in onStart keeps
	 * it from being registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Holds a permission request code (1, 2 or 3), not a RingtoneManager type; -1 means no
	 * ringtone request is pending, and it is always reset together with pendingTrackIndex.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist index of the track waiting for a permission result; -1 when none.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Looked up in onCreate; the adapter on it is a PlaylistAdapter, which several methods cast
	 * to.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore and save the scroll position through the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when startRefreshing runs before the refresh menu item exists, so onCreateOptionsMenu
	 * can show the spinner later; also kept across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources need expansion by the playlist manager service rather than a
	 * direct build.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true when the activity hands over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean isRetainingInstance;
	/**
	 * One-shot request to start the first track once both the playlist and the service are
	 * present; cleared after the first attempt.
	 */
	private boolean shouldAutoPlay;

	/**
	 * Local broadcasts from the playlist manager and audio service arrive only through this
	 * manager, so the receivers must be registered here.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Can be replaced by a loaded or expanded playlist from the manager, or by the service's own
	 * instance when it already plays the same list.
	 */
	private Playlist playlist;

	/**
	 * serviceBound is set in onServiceConnected; bindingInProgress covers the gap between
	 * bindService and that callback so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Cleared only in onDestroy, so it can still be set after the service disconnects or after
	 * onStop unbinds.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection;
	/**
	 * Bound state and reference for the cache service, set through cacheConnection.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * These flags gate the context menu entries; ringtone, notification and alarm start false and
	 * share starts true, so only the share and info entries are added unless they change.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the action bar; otherwise it is removed from the menu.
	 */
	private boolean shareInMenu = true;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Last text given to setTrackTitle, saved in instance state so the title survives recreation
	 * even when the view was missing.
	 */
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Toggled on each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the UI thread, so background listeners post
	 * dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time once a second while the service plays; it stops rescheduling
	 * itself when playback stops.
	 */
	private Runnable progressUpdater;
	private BlinkTimer blinkHelper;
	private Radio145119.CacheUpdateTask cacheUpdateTask;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private MetadataLoader metadataLoader;
	/**
	 * Starting color values, replaced by applyThemeColors once the theme or toolbar swatch gives a
	 * color.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Null when the menu has not been created yet or when the refresh item was removed;
	 * startRefreshing then only records startProgressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Display rotation recorded in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * The track info fields below are saved in onSaveInstanceState and restored in onCreate, so an
	 * open info dialog shows the same text after rotation.
	 */
	boolean showingTrackInfo;
	private int autoPlayTrackIndex = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) fetches in onPrepareDialog; cleared when the
	 * fetch ends or fails.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml treats a uri equal to this value as already failed and shows empty stream info
	 * instead of fetching again; volatile so writes from another thread are seen on the UI thread.
	 */
	volatile String lastBadHtml;

	// Permission request codes must be greater than zero.
	private static final int PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 double as the pendingRingtoneType values that requestRingtoneAccess
	 * maps to RingtoneManager types; 50 is used only with startActivityForResult for the
	 * write-settings screen.
	 */
	private static final int PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
	private static final int PROMPT_FOR_WRITE_SETTINGS_PERMSSION = 50;
	//endregion

	//region Lifecycle

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the results of the load, expand, save and error actions sent to
         * Radio145119_PlaylistManager by loadPlaylistFromFile, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Assumed to be running on the UI thread unless otherwise stated.
            String action = intent.getAction();
            // Starts true and is cleared when no service is bound or the service holds a different
            // playlist; a bound service with no playlist at all keeps it true, so it receives the
            // new one.
            boolean wasPlaying = true;

            if ("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // No service, or the service is playing a different playlist.
                    wasPlaying = false;
                }

                // The modes are taken before the playlist is swapped; getPlaylistMode still reads
                // the old list, so the shuffle choice carries over, while repeat comes back as
                // OFF.
                RepeatMode mode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio145119_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist, adapter and service untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs before the adapter update so any current index
                    // copied from the service's list is shown; savePlaylist then registers this
                    // instance with the manager and writes it to the json file.
                    attachPlaylistToService(playlist);
                    setupPlaylistAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes title, time and buttons now that the service may hold this
                    // playlist.
                    updateNowPlaying();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == PlayerState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.stop();
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the track resources are expanded instead;
                // the manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as PLAYLIST_LOADED without a save, since expandPlaylist asks the
                // manager to save after expanding.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // No service, or the service is playing a different playlist.
                    wasPlaying = false;
                }

                RepeatMode mode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio145119_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupPlaylistAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the refresh spinner even when the expanded playlist is null, so the
                // spinner never outlives the expansion.
                stopRefreshing();
            } else if ("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a CacheState constant; valueOf throws IllegalArgumentException
                // for any other name.
                String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");

                if (status != null) {
                    CacheState state = CacheState.valueOf(status);

                    // Only an expansion error stops the spinner; load and save errors are ignored
                    // here.
                    switch (state) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
                    }
                }
            }
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from player broadcasts; all work runs on the UI thread because
         * LocalBroadcastManager delivers there.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Assumed to be running on the UI thread unless otherwise stated.
            String action = intent.getAction();

            // Broadcasts are ignored when no service is bound or the service plays another
            // playlist, so another screen's playback never changes this control bar.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String state_string = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlayerState constant.
                PlayerState state = PlayerState.valueOf(state_string);

                switch (state) {
                    // While preparing, the title comes from the service, the pause button shows,
                    // and the time restarts at 0:00 with blinking on.
                    case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

                        break;
                    // updateNowPlaying also restarts the once-a-second progress updates.
                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisible(true);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

                        break;
                    // Pausing shows the play button and stops the blink.
                    case Paused:
                        setPlayPauseVisible(false);

						if (blinkHelper != null) {
							blinkHelper.stop();
						}

                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to 0.
                        if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						setPlayPauseVisible(false);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

                        break;
                    default:
                        break;
                }

				// Every state change redraws all rows, since row appearance depends on the player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seek_position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seek_position);
					setCurrentTime(TimeFormatter.format(seek_position));
				} else {
					int seek_position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);

					setCurrentTime(TimeFormatter.format(seek_position));
				}
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");

            	// An empty or missing text becomes the no_track string; while the player is
            	// stopped a real title is replaced by an empty one.
            	if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}

				setTrackTitle(status);
			} else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				// Error messages take the title slot; a missing message changes nothing.
				String status = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");

				if (status != null)
					setTrackTitle(status);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate, together with the other connection and runnable objects, so
		// they exist from the start of the base class setup.
		playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder carries a reference to the service; the null checks below allow get()
				// to give null.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;
				updateNowPlaying();

				// A paused service playing this list stops the blink so the time stays put.
				if (audioService != null && isPlaylistActive() && audioService.getState() == PlayerState.Paused) {
					if (blinkHelper != null)
						blinkHelper.stop();
				}

				// An empty service gets this playlist with auto-start off; a service already
				// playing the same list is kept, and this activity adopts its instance so both
				// share the current index and state.
				if (playlist != null && audioService != null) {
					// Get a reference to the existing playlist if it exists.
					Playlist existing = audioService.getPlaylist();

					// If no playlist exists, set one up.
					if (existing == null || existing.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						// Make sure we are actually playing this playlist.
						if (playlist.isSamePlaylist(existing)) {
							// Update our reference to the existing playlist.
							playlist = existing;
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(existing);
							}
						}
					}

					// An explicit track index from the intent wins over plain auto-play. Both are
					// cleared, so auto-play happens at most once per launch. As in
					// setupPlaylistAdapter, it starts only when the service is stopped, or paused
					// on a different list.
					boolean mayStart = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(existing));
					// For example, a launch intent with AutoPlayTrack 3 and a stopped service
					// plays track 3; either way both auto-play flags are cleared here.
					if (autoPlayTrackIndex >= 0) {
						if (mayStart) {
							playTrackAt(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						shouldAutoPlay = false;
					} else if (shouldAutoPlay) {
						if (mayStart) {
							playTrackAt(0);
						}
						shouldAutoPlay = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				// selectCache runs before loadAndMerge, so this screen's cache data is merged into
				// the selected shared cache file.
				audioCacheService = (AudioCacheService) binder.serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Radio145119_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				// Dropping the loader on disconnect means no metadata work keeps the old
				// connection in use.
				metadataLoader = null;
			}
		};

		progressUpdater = new Runnable() {
			public void run() {
				// A position of -1 means no position; the time then reads 0:00 while the seek bar
				// receives -1.
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();

						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						// Rescheduling only while playing ends the chain on pause or stop; the
						// delay is 1000 ms, matching the minute:second display.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					} else {
						int position = audioService.getPosition();

						if (position != -1) {
							setCurrentTime(TimeFormatter.format(position));
						} else {
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

		// Each tick applies blinkVisible and then flips it; starting from false the first tick
		// hides the time view and the second shows it again.
		blinkHelper = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});

		// Views, the broadcast manager and the playlist are set up only after the base class has
		// run its own onCreate.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145119_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);

		if (musicControls != null) {
            // The stub is replaced by radio_controls; if inflation returns null the stub is hidden
            // so no empty area remains.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

		// Each button is looked up once and given this activity as click listener; a layout
		// without one of them is tolerated.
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
		// Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station id is read once and later used as the app-name fallback in shared text.
		if (stationId == -1)
			stationId = AppConfig.getStationId(this);

		boolean autoPlayPlaylist = true;
		boolean haveStartedMetadata = false;
		// Restored state means recreation, so plain auto-play is turned off; haveStartedMetadata
		// is true when the info dialog was open or a fetch was pending.
		if (savedInstanceState != null) {
			haveStartedMetadata = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html has to match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				haveStartedMetadata = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			autoPlayPlaylist = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			if (savedInstanceState == null) {
				// The explicit track index is honoured only on a fresh launch, never after
				// recreation.
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", fromNotification);
		}

		// For example, a fresh launch not from a notification sets it true; a rotation or a
		// notification tap sets it false.
		shouldAutoPlay = autoPlayPlaylist && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other is built here at once; when the manager is busy, its broadcast delivers the
		// playlist later.
		if (!Radio145119_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio145119_track_types, R.array.Radio145119_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload the saved playlist at once while track info is pending, otherwise accept a day-old copy.
				long maxAge = haveStartedMetadata ? 0 : 24 * 3600000;
				// 24 * 3600000 is 86,400,000 ms, one day.
				loadPlaylistFromFile(maxAge);
			} else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same folder, modes and id that expandPlaylist uses, so both paths produce
				// playlists with one id and the class name as that id.
				expander.folder = "Radio145119/radio_playlist_34";
				expander = expander.addTracks(this, R.array.Radio145119_track_files,
						R.array.Radio145119_track_titles, R.array.Radio145119_track_descriptions,
						com.mivorio.dev540689.app539132.R.array.Radio145119_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				// The playlist is ready synchronously here, so the adapter can be set up at once
				// instead of waiting for a broadcast.
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
                // Only on a fresh launch; after recreation these flags come from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145119_track_types, R.array.Radio145119_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner (or records it as pending) while the manager is still expanding.
			if (Radio145119_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int primaryColorForPad)
	{
		// -1 means no color was supplied, so the primary color is read from the toolbar theme when
		// one is set; otherwise the supplied color is used.
		if (primaryColorForPad == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (id != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, id);
				primaryColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		} else {
			primaryColor = primaryColorForPad;
		}

		// The accent starts as the primary color and is replaced by a text color derived from it
		// when the toolbar theme resolves.
		accentColor = primaryColor;

		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (id != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, id);
			accentColor = ThemeUtils.getTextColor(themedContext, primaryColor);
		}

		ImageView play = findViewById(R.id.play);

		if (play != null) {
			// The primary color tints the play, pause and stop icons and colors the title and time
			// texts; a view missing from the layout is skipped.
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView stop = findViewById(R.id.stop);

		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorForPad)
	{
		// A primary color of -1 means no swatch, so the controls background keeps its current
		// color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Icons and texts are recolored whatever the swatch result, using the pad color or the
		// theme when that is -1.
		applyThemeColors(primaryColorForPad);
	}

	private static String getEventAction()
	{
		// For example "Radio" lowercased gives "radio", so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The playback mode is refreshed each time the screen becomes visible, so a change made
		// elsewhere applies on return.
		playerType = PodcastPreferences.getPlaybackMode(this);
	
		// bindingInProgress keeps a second onStart, before onServiceConnected arrives, from
		// binding again.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are nulled in onStop, so each visible period registers exactly one of
		// each.
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
		
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The playback UI may need to be updated at this point.
		updateNowPlaying();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return; the manager's status picks between
		// re-expanding and reloading a file at most one day old (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.refresh();

			CacheState state = Radio145119_PlaylistManager.getStatus(this);

			if (state == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (state == CacheState.SAVED) {
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint () {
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
		// The scroll position and track state are saved on every pause, while the activity can
		// still be killed afterwards.
		super.onPause();
		saveListState();
		isRetainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so two writes to the
		// same file never run together.
		if (playlistExpandable) {
            if (!Radio145119_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		// The cache task is cancelled with interruption so it stops touching the list of a hidden
		// screen.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Leave audio playing; the service may be bound again later.
		if (serviceBound || bindingInProgress) {
			// unbindService also covers a bind still in progress; playback continues because the
			// service was also started through startService.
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

		// Nulling these views makes setTrackTitle and the Stopped handler look them up again, and
		// a null trackTitleView lets updateNowPlaying push the title afresh.
		trackTitleView = null;
		seekBar = null;

		if (currentTimeView != null) {
			// Removes the pending progress update so it does not run while the screen is hidden.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		stopRefreshing();
	}

	@Override
	public void onDestroy()
	{
		// Any pending track info fetch is cancelled before teardown, and the service reference is
		// dropped last.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that this instance is being kept across a configuration change; onPause clears
		// the flag.
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here must match those read in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written by no one and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Asks the manager service to expand the track resource arrays into a playlist and save it
		// as Radio145119_playlist.json; the answer comes as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145119_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145119/radio_playlist_34";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		// An empty playlist with the right folder, modes and id is registered with the manager
		// first, so the expanded tracks are filled into it.
		Playlist builtPlaylist = expander.build();
		Radio145119_PlaylistManager.setCurrentPlaylist(builtPlaylist);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145119_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145119_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev540689.app539132.R.array.Radio145119_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev540689.app539132.R.array.Radio145119_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145119_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the expanded broadcast or an ERROR_EXPANDING status stops it.
		startRefreshing();
	}

	private void setupPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist, which keeps its
		// attachment to the list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145119));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		// Auto-play needs both the playlist and a bound service; without the service the flags
		// stay set for onServiceConnected to use.
		if (playlist != null && audioService != null) {
			// An explicit track index wins over plain auto-play and is cleared after one attempt,
			// whether or not playback started.
			if (autoPlayTrackIndex >= 0) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (!shouldAutoPlay) {
				return;
			} else {
				// Only auto-play if playback is stopped (or paused on a different list).
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrackAt(0);
				}
			}

			shouldAutoPlay = false;
		}
	}
	//endregion

	//region PlaylistAdapter.ItemClickListener implementation
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION from a stale click, are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		Analytics.logEvent("Radio", "Play", "Radio145119");
	}

	private void playTrackAt(int index)
	{
		if (playlist != null) {
			// The playlist cursor moves even when no service is bound, so the selection shows in
			// the list.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so an index the adapter cannot resolve plays
		// nothing.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			// The service is handed this playlist, then started with the play action and the track
			// index in the intent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the view makes updateNowPlaying push the new track title.
			trackTitleView = null;

			// A service reference can outlive its connection, so a lost binding is re-established
			// with the same intent.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	//endregion

	//region Preferences
	private SharedPreferences getPrefs()
	{
		// The file name is shared with other audio screens that
		// use the same name.
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
	}
	//endregion

	//region Options menu
	private void setRepeatMode(RepeatMode mode, String toast)
	{
		// The mode is applied to the service and this playlist and stored as its enum name under
		// REPEAT_MODE with a synchronous commit.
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

		// A null or empty toast text shows nothing, as the menu handlers pass null.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String toast)
	{
		// The service may hold a different playlist instance, so both lists receive the new
		// shuffle mode before it is stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
		    }
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private static RepeatMode getRepeatMode()
	{
		// Always OFF, so reloaded and expanded playlists start with repeat off.
		return RepeatMode.OFF;
	}

	private ShuffleMode getPlaylistMode()
	{
		// The mode is taken from this playlist first, then from the service, and SEQUENTIAL when
		// neither exists.
		ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	private void restoreListIndex()
	{
		int index = 0;
		// getPreferences is private to this activity, a different file from getPrefs; with no
		// stored value the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, for instance with an empty list,
			// is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state is stored by enum name next to the current track index.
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is kept, the share item always shows in the action bar with its share icon.
		if (shareInMenu) {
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

		// The refresh item is kept only for expandable playlists; a spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressPending) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Goes through the base class's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private boolean isPlaylistActive()
	{
		// True only when a service is bound and holds the same playlist as this screen.
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			// The shuffle cases leave handled false, so the base class also receives these items
			// after the mode change.
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are handled only when a playlist exists; otherwise the base class
				// gets the item.
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}

				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.share: {
				String contentText = "";

				// Share text prefers the service's now-playing text plus the uri of a remote item,
				// then the current playlist item, then the app name; for example a title "News"
				// with a local item gives listening_to with "News".
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						contentText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.isRemote()) {
						if (contentText.length() > 0) {
							contentText = contentText + " ";
						}

						contentText = contentText + item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					contentText = buildListeningText(item2);
				}

				// Nothing usable was found, so the text falls back to the app name for this
				// station.
				if (contentText.length() == 0) {
					contentText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
				startActivity(sendIntent);
				handled = true;
				
				break;
			}
			case R.id.refresh:
				// The scroll position is saved first so the list comes back to the same row after
				// the refresh.
				saveListState();
				expandPlaylist();
				Analytics.logEvent("Radio", "Refresh", "Radio145119");
				handled = true;
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	//endregion

	//region Context menu
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Each item's id is the track index and its group id picks the action: 6 info, 1 ringtone,
		// 2 notification sound, 3 alarm sound, 4 share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry is offered only on devices reported to have telephony.
				if (hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The track index travels in the item id; -1 marks an item that did not come from this
		// menu.
		int itemId = item.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 4:
				// Share builds its text from the selected track, falling back to the app name when
				// the track gives none.
				if (shareEnabled) {
					Intent share = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);

						if (item2 != null) {
							String contentText = buildListeningText(item2);

							if (contentText.length() == 0) {
								contentText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, contentText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}

				break;
			// The item is stored first because showDialog(3) leads to onPrepareDialog, which
			// starts the fetch for pendingTrackItem.
			case 6: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);

					if (item2 != null) {
						pendingTrackItem = item2;
						showDialog(3);
					}
				}

				break;
			}
			case 1:
				// Write-settings access is checked first; without it the system screen is opened
				// and onActivityResult continues the request.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAccess(PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
					} else {
						requestWriteSettingsAccess(PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
					}
				}

				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAccess(PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsAccess(PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
					}
				}

				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAccess(PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
					} else {
						requestWriteSettingsAccess(PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
					}
				}

				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);

					if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
						// The play and load PendingIntents get separate fresh request codes, so
						// one does not replace the other.
						int requestCode = RequestCodes.nextRequestCode();
						Playlist pendingList = playlist;
						String title = track.title;
						// Build an intent to play the track when it finishes downloading.
						Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

						if (pendingList != null) {
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", pendingList.id);
						}

						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145119_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);

						// Reload the saved playlist before playing.
						Intent loadIntent = Radio145119_PlaylistManager.createLoadIntent(this, "Radio145119_playlist.json");
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null) {
							// The bound cache service is used directly; otherwise the download is
							// requested through a started service intent with the same autoplay
							// intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
								// Play the track once the download completes.
								intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							Analytics.logEvent("Radio", "Play", "Radio145119");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);

					// Only downloadable tracks that are not live streams are downloaded; this path
					// does not start playback.
					if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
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
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it the request is dropped.
					if (audioCacheService != null) {
						AudioItem track = playlist.getItem(itemId);

						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}

				break;
			case 14: {
				playTrackAt(itemId);
				Analytics.logEvent("Radio", "Play", "Radio145119");
				break;
			}
			case 15: {
				playTrackAt(itemId);
				Analytics.logEvent("Radio", "Play", "Radio145119");
				break;
			}
			case 16: {
				if (audioService != null) {
					if (playlist != null) {
						// Pause applies only when this list is active in the service and the
						// chosen track is the current one.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			}
			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						// Stop follows the same rule as pause: active list and current track only.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			}
			case 18: {
				if (audioService != null) {
					if (playlist != null) {
						boolean changed = false;

						// The current track is stopped before its cache size is reset to 0; any
						// other track only has its size reset, and only with a bound cache
						// service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(itemId), 0);
							}

							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(itemId), 0);
							changed = true;
						}

						// All rows are redrawn only when something was actually changed.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);

					if (track != null) {
						// The cache entry is deleted through the bound service or, without one,
						// through a started service intent.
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
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	//endregion

	//region App permission handling
	private void requestRingtoneAccess(int type, int index)
	{
		// The request is stored first because the result may arrive later in
		// onRequestPermissionsResult or through the dialog listeners.
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the retry dialog asks first; otherwise the system
			// permission request is sent with the request type as its request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int result) {
						switch (result) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingRingtoneType serves as request code, so
								// onRequestPermissionsResult maps it back to a ringtone type.
								ActivityCompat.requestPermissions(Radio145119.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining or cancelling clears the pending request so a later
								// result cannot apply to it.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showRetryDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
                ActivityCompat.requestPermissions(this,
                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
			// Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
			// other codes do nothing.
			switch (type) {
				case PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showRetryDialog(String message,
							DialogInterface.OnClickListener clickListener,
							DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		// One listener serves both buttons and tells them apart by the button constant it
		// receives.
		dialogBuilder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// The request code chooses the ringtone type and the stored track index chooses the track;
		// a denied or empty result does nothing.
		switch (requestCode) {
			case PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case PROMPT_FOR_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, including codes passed on to the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsAccess(int type, int index)
	{
		// The pending request is stored before the dialog so onActivityResult can resume it once
		// the user returns from the settings screen.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int result) {
				switch (result) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Show the "change system settings" screen.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
						// The settings screen returns with request code 50, which onActivityResult
						// handles.
						startActivityForResult(intent, PROMPT_FOR_WRITE_SETTINGS_PERMSSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showRetryDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		boolean ret = true;

		// Before Android 6.0 (API 23) no special grant exists, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		}

		return ret;
	}
	//endregion

	//region Track info handling
	class StreamInfoListener implements MetadataFetchTask.DownloadListener
	{
		private final AudioItem item;

		StreamInfoListener(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onResolved(final ShoutcastInfo info)
		{
			// showTrackInfo posts its work to the UI handler, so this may be called from the fetch
			// thread.
			showTrackInfo(item, info);
		}

		@Override
		public void onError(final String message, int code)
		{
			// The task and item are cleared at once, while the dialog removal and the toast are
			// posted to the UI thread.
			trackInfoTask = null;
			pendingTrackItem = null;

			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio145119.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	class AssetInfoListener implements TrackInfoListener
	{
		private final AudioItem item;

		AssetInfoListener(AudioItem item)
		{
			this.item = item;
		}

		public void onError(final String message)
		{
			// Clears the fetch state and shows the error once the progress dialog is gone.
			trackInfoTask = null;
			pendingTrackItem = null;

			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
						Toast.makeText(Radio145119.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void onTrackInfo(final TrackInfo info)
		{
			final String lineSeparator = System.getProperty("line.separator");

			trackInfoTask = null;
			pendingTrackItem = null;

			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);

						if (info != null) {
							String title = info.title;

							if (title == null)
								title = "";

							// A non-empty title gets two line separators after it; for example
							// "Song" becomes "Song" followed by two line breaks.
							if (title.length() > 0) {
								trackInfoTitle = title + lineSeparator + lineSeparator + "";
							} else {
								trackInfoTitle = title;
							}

							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							// Asset and file tracks have no stream statistics, so that section is
							// hidden by onPrepareDialog.
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						} else {
							// A null result falls back to the stream-style display with empty
							// info.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
				});
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// Info is compared by identity with ShoutcastInfo.empty(), so only a real
					// result adds the song title and stream statistics.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// For example item "Radio One" with song "Hit" gives "Radio One", two
							// line separators, then "Hit".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; the block lists listeners, peak and
						// maximum listeners and bitrate, one per line.
						trackInfoShoutcast = ((getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator) +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator) +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info has no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null uri or one equal to lastBadHtml is not fetched again.
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Closing the dialog by button or cancel clears showingTrackInfo, so a
						// recreation does not reopen it.
						public void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				dialog = new ProgressDialog(this);

				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops the fetch and forgets the item so
						// no info dialog follows.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each of the five sections shows its heading, divider and text only when its
				// value is non-empty; an empty title shows the track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);

					if (title != null) {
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
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
								scrollView.post(new Runnable(){
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}

				break;
			case 3:
				// Preparing the progress dialog starts the fetch, so each showDialog(3) triggers
				// exactly one lookup for pendingTrackItem.
				AudioItem item = pendingTrackItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams are fetched through MetadataFetchTask unless their uri last
						// failed, in which case empty info is shown at once.
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new Radio145119TrackResolveListener(this, item));
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						AssetInfoListener listener = new AssetInfoListener(item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try {
								String pathName = item.uri;
								// Asset paths are prefixed with the playlist folder, or the
								// default folder with no playlist; for example uri "track.mp3"
								// becomes "<folder>/track.mp3".
								String assetFolder = playlist != null ? playlist.folder : "Radio145119/radio_playlist_34";

								if (assetFolder != null && !"".equals(assetFolder)) {
									pathName = assetFolder + "/" + pathName;
								}

								task.execute(new AssetFileDescriptor[] { getAssets().openFd(pathName) });
							} catch (IOException e) {
								// A file that cannot be opened ends the fetch and shows
								// no_track_info after removing the progress dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio145119.this, getString(R.string.no_track_info), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Non-asset files are read through StreamInfoTask with the same
							// listener.
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item there is nothing to fetch, so only the no_track_info toast is
					// posted.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(Radio145119.this, getString(R.string.no_track_info), Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}
	}

	@Override
	public void onActivityResult(int requestCode,
								 int resultCode,
								 Intent intent)
	{
		switch (requestCode) {
			case PROMPT_FOR_WRITE_SETTINGS_PERMSSION: {
				// On return from the settings screen, a granted write access continues the stored
				// request through requestRingtoneAccess; otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestRingtoneAccess(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode,  intent);
	}
	//endregion

	//region External storage utilities
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
		// as none.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtoneFromTrack(final int index, final int type)
	{
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and telephony when the type is a ringtone.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, its folder and the RingtoneManager
						// type; its result comes back as the actions SetRingtoneReceiver is
						// registered for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cacheFileExists(String path)
	{
		// A null or empty name, or no bound cache service, counts as no file; otherwise the name
		// is resolved to a path by the cache service.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}
	//endregion

	//region Sharing support
	private String buildListeningText(AudioItem item)
	{
		// Builds "title (album, artist, year)" with missing parts left out; for example title
		// "Song", album "A", artist "B" and no year give "Song (A, B)".
		String contentText = "";

		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = trackTitle + " (";

					if (hasAlbum) {
						trackTitle = trackTitle + album;

						if (hasArtist) {
							trackTitle = trackTitle + ", " + artist;
						}

						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + artist;

						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + year;
					}

					trackTitle = trackTitle + ")";
				}

				contentText = trackTitle;

				// Remote items get their uri appended after a space.
				if (item.isRemote()) {
					if (contentText.length() > 0) {
						contentText = contentText + " ";
					}

					contentText = contentText + item.uri;
				}
			} else {
				// Without a title the uri alone is used, when there is one.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					contentText = item.uri;
				}
			}
		}

		// The text is wrapped in the listening_to string; an empty result stays empty so callers
		// can fall back.
		return contentText.length() > 0 ? getString(R.string.listening_to, contentText) : "";
	}
	//endregion

	//region Playback control handling
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int vid = view.getId();

			if (vid == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts it at the current index,
					// or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio145119");
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.prev) {
				// With this list active in the service, previous and next go through the service;
				// otherwise only the local cursor moves and the list is redrawn.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (vid == R.id.indicator_shuffle) {
					ShuffleMode mode = getPlaylistMode();

					// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
					// toast naming the new state.
					if (mode == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if (vid == R.id.indicator_repeat) {
					// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
					// with no playlist it starts from OFF.
					RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

					switch (mode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}
	}
	//endregion

	//region Refresh
	private void startRefreshing()
	{
		// Without the menu item the spinner is recorded as pending and started by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshing()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Clearing the pending flag keeps a later menu creation from starting a spinner that is no
		// longer wanted.
		startProgressPending = false;
	}
	//endregion

	//region Updating the UI
	private void updateNowPlaying()
	{
		// Only a service playing this list updates the bar; the title is pushed only when
		// trackTitleView is null, which is after onStop or playTrackAt.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps one update chain; for example two calls in
						// a row still give one update per second.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			// setPlayPauseVisible also checks that this list is active before showing pause.
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	// Hands the playlist to the audio service, keeping the current track when the service already plays it.
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Attaches only when a service is bound and the new playlist exists.
		if (audioService != null && newPlaylist != null) {
			Playlist old = audioService.getPlaylist();

			if (old != null) {
				Playlist.ensureInitialized();

				// The service's list is compared with this activity's current playlist field; when
				// it matches, no index work is needed.
				if (!old.matches(playlist)) {
					// A service list that is neither matching nor the same playlist is left alone,
					// and the new list is not attached.
					if (!old.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = old.getCurrentIndex();

					// The old index is kept when it still points at the service's current item;
					// otherwise the item is searched in the new list, first as an instance and
					// then by uri.
					if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							// Try to match a specific instance of this item.
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								// Fall back to matching the item's URI.
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's state so the row display matches the player.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	//endregion

	//region Methods to start and manage services
	private void loadPlaylistFromFile(long last_read_millis)
	{
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.action.LOAD", null, this, Radio145119_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145119_playlist.json");
		// The age limit goes to the manager, which answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", last_read_millis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.action.SAVE", null, this, Radio145119_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145119_playlist.json");
		// The playlist is registered with the manager before the service starts, so the save
		// writes this instance.
		Radio145119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	//endregion

	//region Button visibility
	private void setPlayPauseVisible(boolean playing)
	{
		// Pause shows only when playing and this list is active; for example a service playing
		// another screen's list shows play here.
		boolean showPause = playing && isPlaylistActive();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
	//endregion

	//region Toasts
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused, so each message replaces the
			// last.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	//endregion

	//region Now Playing
	private void setCurrentTime(String time)
	{
		// The view is looked up lazily because onStop nulls it and the controls come from an
		// inflated stub.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String status)
	{
		// The text is stored before the view lookup so it is saved in instance state even when the
		// view does not exist.
		statusText = status;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}
	//endregion
}
