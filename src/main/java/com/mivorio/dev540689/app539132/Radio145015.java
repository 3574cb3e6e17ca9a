/*
 * Runs one radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the controls in step with the local broadcasts that service sends.
 * The playlist is either built straight from array resources or loaded and expanded by
 * Radio145015_PlaylistManager, whose results come back as PLAYLIST_* broadcasts. onCreate builds
 * the views and starts the playlist work, onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them again. The playlist, audioService and the
 * one-shot auto-play fields are shared by the service callback, the receivers and
 * refreshPlaylistView; whichever of these runs first with both a playlist and a service uses up
 * the auto-play request. Context-menu sound actions pass through a write-settings step and a
 * storage-permission step before SetRingtoneService is started, and track info is fetched behind a
 * progress dialog and then shown in a second dialog.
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
 * Playlist activity that is its own click listener for the player buttons, and the item-click and
 * context-menu listener for the PlaylistAdapter rows.
 */
@SuppressWarnings({"ConstantConditions", "UnusedAssignment", "WeakerAccess"})
public class Radio145015 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
	static private boolean enabled = true;
	// Static, so one helper is shared by every instance of this activity; isParentReachable is the
	// only member here that uses it.
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private AudioService audioService;
	private final Handler handler = new Handler();
	// -1 means the station has not been read yet; onCreate then fills it from AppConfig, and the
	// share actions use it for the fallback app-name message.
	int stationId = -1;
	// Both pending fields stay -1 except between a permission request and its answer; every
	// accept, refuse or cancel path puts them back to -1.
	private int pendingRequestCode = -1; // used for permission request callbacks
	private int pendingItemIndex = -1; // index of context-clicked item, used for permission request callbacks
    private Playlist playlist;
	private MetadataLoader metadataLoader;
	// Overwritten in onStart from PodcastPreferences, so the STREAM default only holds until the
	// first start.
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;
	// One Toast, created the first time showToast needs it and then reused by calling setText on
	// it.
	private Toast toast = null;
	// Both colors start as the same ARGB value (0xDFFFFFFF is -536870913 as a signed int);
	// applyToolbarColors overwrites them from the theme or the toolbar swatch.
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = -536870913;
	// serviceBinding is set before each bindService call and serviceBound once the connection
	// arrives; onStart binds only when both are false, so a bind already in flight is not started
	// twice, and onStop clears both.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Track index from the AutoPlayTrack intent extra, read only on a fresh create; -1 means no
	// request, and it is reset to -1 after one attempt.
	private int autoPlayTrack = -1;
	// Fetches the service from the binder's reference, brings the controls up to date, and then
	// makes sure the activity and the service hold the same Playlist instance before any auto-play
	// runs.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			showsTimeText();
			updatePlayerUi();
			// Start blinking if this playlist is playing and paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// Nothing below can run without both objects, so the UI refresh above still happens
			// even when the playlist has not arrived yet.
			if (playlist == null || audioService == null) return;
			// Make sure the service has the same playlist instance as this playlist
			Playlist audioPlaylist = audioService.getPlaylist();
			// A service with no tracks simply takes this playlist; usesAudioCache() returns false,
			// so auto-start is switched off.
			if (audioPlaylist == null || audioPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(usesAudioCache());
			}
			else {
				// When the service already plays an equal playlist, its instance is adopted, so
				// the current index and player state are shared, and the adapter is switched to
				// that instance as well.
				if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(usesAudioCache());
					usesAudioCache();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioPlaylist);
				}
			}
			usesAudioCache();
			// Auto-play a requested track, or the first track on a fresh start
			boolean mayStart = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
			// A requested track wins over the plain start-up auto-play. Both flags are cleared
			// even when mayStart is false, so each request is tried only once; refreshPlaylistView
			// applies the same rule if it runs first.
			if (autoPlayTrack >= 0) {
				if (mayStart) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				if (mayStart) playTrack(0);
				autoPlayOnStart = false;
			}
		}
		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	// Same pattern for the cache service: the cache file is selected first and the activity's own
	// cache data is merged into it afterwards, so the merge goes into the selected cache.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145015_cache.dat");
			usesAudioCache();
		}
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Losing the cache service also drops the metadata loader.
			metadataLoader = null;
			usesAudioCache();
		}
	};
	// Each tick shows or hides the time view according to blinkVisible and then flips the flag, so
	// the time alternates between visible and hidden while paused; startBlinking and stopBlinking
	// start and stop the ticks.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { // called periodically while blinking
		public final void run() {
			if (timeView == null) return;
			if (blinkVisible) {
				timeView.setVisibility(View.VISIBLE);
			} else {
				timeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible = false;
	// Sets the seek bar (when one exists) and the time text from the service position, where -1
	// shows "0:00". It posts itself again after 1000 ms only while the service is playing, so the
	// chain ends by itself on pause or stop.
	private Runnable progressUpdater = new Runnable() { // called every second while playing
		public final void run() {
			if (audioService == null) return;
			// Get current position
			int pos;
			// Looked up lazily because onStop clears the field; the layout may have no seek bar,
			// in which case the else branch only updates the time text.
			if (seekBar == null) seekBar = findViewById(R.id.seekbar);
			if (seekBar != null) {
				pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
			}
			else {
				showsTimeText();
				pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(formatTime(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) timeView.postDelayed(this, 1000);
			}
		}
	};
	// Feature switches for the context-menu entries: ringtone, notification and alarm sounds are
	// off and sharing is on. Both onCreateContextMenu and onContextItemSelected check them.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	// The receivers are created and registered in onStart and set back to null in onStop, and that
	// null is what lets onStart register them again.
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	// Whether the track list comes from the playlist manager rather than straight from resources;
	// it is kept in the saved instance state.
	private boolean playlistExpandable;
	// True only on a fresh create that did not come from the notification; it is cleared after the
	// first auto-play attempt.
	private boolean autoPlayOnStart;
	// Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Non-null only after onCreateOptionsMenu has kept the refresh entry; the spinner methods need
    // it to swap in the progress view.
    private MenuItem refreshItem;
	// Remembers a spinner request made before the menu existed; onCreateOptionsMenu acts on it,
	// and it is kept across recreation.
	private boolean startProgressWhenReady;
	// Decides whether the options menu keeps the refresh entry; it is set when the playlist is
	// expandable.
	private boolean needRefreshAction;
	private int toolbarColor;

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the "material" parent can be reached from this activity.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145015_activity_title);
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
	protected void setContentView() {
		// audio_main must contain R.id.recycler, because onCreate calls methods on it without a
		// null check.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    // -1 until onCreate reads the default display's rotation.
    private int displayRotation = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores the track-info and menu state, reads the launch
		// extras, and then either builds the playlist now or asks the playlist manager for it. It
		// does not bind the service; onStart does that.
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers every receiver with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145015_activity_title);

		// Media controls stub - only inflate if layout includes it
		ViewStub stub = findViewById(R.id.music_controls);
		// The controls are inflated only when the layout has the stub. NO_ID lets the inflated
		// view keep the id from its own layout.
		if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Set up the play button
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		else {
			// On a new instance the fields are null, so each button is found here and gets this
			// activity as its click listener; a missing button is skipped.
			playButton = findViewById(R.id.play);
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
		}

		// Set up the pause button
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		else {
			pauseButton = findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
		}

		// Set up the stop button
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		else {
			stopButton = findViewById(R.id.stop);
			if (stopButton != null) {
				stopButton.setOnClickListener(this);
			}
		}

		// Set up the playlist table
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Reads the station id only while the field is still at its -1 default.
		if (stationId == -1) stationId = AppConfig.getStationId(this);

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote, using the same keys. A non-null pendingItem
		// means a track-info fetch was cut short, which later makes the playlist load use an age
		// limit of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also stores the text back into statusText.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get parameters
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only without saved state, so a rotation does not start
		// the requested track again.
		boolean fromNotification = false;
		if (intent != null) {
			if (savedInstanceState == null) this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        // Auto-play only on a fresh start, not after a restore or from the notification
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Load the playlist
        if (!Radio145015_PlaylistManager.isLoadingOrExpanding(this)) {
	        // With the manager idle, an expandable playlist is requested from its saved file,
	        // using a maximum age of 86400000 ms, or 0 while track info is pending or shown. The
	        // answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	        // expandPlaylist.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio145015_track_types, R.array.Radio145015_track_files);
	        if (playlistExpandable) {
		        needRefreshAction = true;
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 86400000L);
	        }
	        else {
		        // Build the playlist from the resources right away
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        // A non-expandable playlist is built from the four resource arrays. Its id is the
		        // class name, which expandPlaylist uses too, so every build here has the same id.
		        expander.folder = "Radio145015/radio_playlist_12";
		        expander = expander.addTracks(this, R.array.Radio145015_track_files, R.array.Radio145015_track_titles, R.array.Radio145015_track_descriptions, R.array.Radio145015_track_types);
		        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = Playlist.RepeatMode.OFF;
		        expander.playlistId = getClass().getName();
		        playlist = expander.build();
		        // The adapter is attached now, but audioService is usually still null here, so
		        // auto-play waits for onServiceConnected.
		        refreshPlaylistView();
            }
        }
		else {
			// The manager is busy. On a fresh start the flags are recomputed from resources; after
			// a restore the saved playlistExpandable value is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio145015_track_types, R.array.Radio145015_track_files);
			}
			if (Radio145015_PlaylistManager.isExpanding(this)) {
				// We're already expanding a playlist - just show the spinner
				showRefreshSpinner();
			}
		}

        // Set the volume control keys to this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the rotation at creation in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		// -1 asks applyToolbarColors to take the accent color from the toolbar theme.
		applyToolbarColors(-1);
	}

	// Picks the accent color (theme primary for -1, otherwise the given color), derives
	// secondaryColor from the theme's text color, and tints the play, pause and stop icons and the
	// title and time texts. Because opaque white is also -1 as an int, a caller passing it gets
	// the theme color instead.
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// A theme id of 0 leaves accentColor at its earlier value.
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = titleColor;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
   }

	// The swatch's title color paints the control bar background when it is not -1, and its button
	// color goes through the same -1 rule to tint the controls.
	@Override protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(buttonColor);
	}

	private static String getEventPrefix() {
		// Gives "radio_event": the type string in lower case plus a fixed suffix.
		return "Radio".toLowerCase() + "_event";
	}

    // Receives the ringtone service's done and error broadcasts; neither branch does anything with
    // them.
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,  Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing at the moment.
			}
			else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
				// Nothing at the moment.
			}
		}
	}

	// Handles the playlist manager's results: a loaded or expanded playlist replaces the shown
	// one, a missing saved file starts an expansion, and an expansion error stops the spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the old list. A service without a playlist also counts as playing this one.
				boolean newPlaylistIsPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) newPlaylistIsPlaying = true;
				}
				// getRepeatMode returns OFF, so a loaded playlist always starts with repeat off,
				// while the shuffle choice is carried over from the current list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempList = Radio145015_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current track and state into the new list and hands the
					// list to the service before the view shows it, so the highlighted row matches
					// what is playing.
					inheritServiceState(playlist);
					refreshPlaylistView();
					// A loaded list is written back through the manager. The expanded branch below
					// skips this because expansion is requested with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (newPlaylistIsPlaying) {
						// This is an expanded version of the playlist the service is playing. Use it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsSeekBar();
					showsTimeText();
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					usesAudioCache();
				}
			}
			else if ("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean newPlaylistIsPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) newPlaylistIsPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempList = Radio145015_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					inheritServiceState(playlist);
					refreshPlaylistView();
					if (newPlaylistIsPlaying) {
						// This is an expanded version of the playlist the service is playing. Use it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					usesAudioCache();
				}
				// The spinner is hidden even when the manager has no current playlist.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status must name a CacheState constant, or valueOf throws.
					CacheState status = CacheState.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							// Only an expansion error ends the refresh spinner; load and save
							// errors leave the UI as it is.
							hideRefreshSpinner();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,  Intent intent) {
			// Every cache broadcast just calls usesAudioCache().
			usesAudioCache();
		}
	}

	// Mirrors the service's broadcasts into the controls, but only while the service plays this
	// playlist. STATE_CHANGED must carry the name of a PlayerState constant, or valueOf throws.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,  Intent intent) {
			String action = intent.getAction();
			// Make sure the service is playing this playlist
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
				switch (state) {
					// On Preparing the title and progress are reset and the pause button is shown
					// before sound starts.
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On Stopped the title is blanked, unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						showsSeekBar();
						showsTimeText();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						// Pausing makes the time text blink until the next Preparing, Stopped or
						// Playing state.
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// After every state change the rows are redrawn so their per-track state follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else {
					showsTimeText();
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsTrackTitle();
				String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is replaced with "" while the
				// service is stopped and the title shows anything but no_track. For example,
				// stopped with statusText "Song" gives a blank title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	// Compares the cache service's records for each playlist item with the files on disk and with
	// the service's current track, and fixes the flags and statuses. The activity field must be
	// set before execute, because doInBackground reads through it.
	final class CacheSyncTask extends AsyncTask {

		Radio145015 activity;

		/**
		 * Returns Boolean true when any record changed, so onPostExecute knows to redraw the list.
		 * The loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			// Synchronize playlist with cached files.
			Playlist playlist = activity.playlist;
			boolean notifyDataSetChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean hasExpandedCache = CacheSettings.isCacheEnabled();
				boolean hasDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String url = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A cached item loses its flag when the cache is off or its file is
							// missing; for example, with the cache setting off every flagged item
							// is cleared.
							if (cacheItem.cached) {
								// Audio file is part of the expanded cache. Clear the flag if its file is gone.
								if (!(hasExpandedCache && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setFlag(url, false);
									notifyDataSetChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes a cached entry if its file exists in
								// an enabled cache, and goes back to NONE otherwise.
								if (hasExpandedCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								notifyDataSetChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued items are downloaded, except ones that
							// cannot be downloaded and live streams.
							if (hasDownloads && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentTrack)) {
								// Only the current track of the playing playlist may stay PLAYING
								// or STREAMING; any other row showing one of those states is reset
								// to STOPPED.
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								notifyDataSetChanged = true;
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state continue skips it
						// without marking a change.
						if (isPlayingThisPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							}
							else {
								if (!activity.audioService.isPaused()) continue;
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							notifyDataSetChanged = true;
						}
					}
				}
				else {
					// Without the player service only the on-disk flags are reconciled, using the
					// same file rules as above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String url = audioItem.uri;
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (hasExpandedCache && activity.cacheFileExists(cacheItem.fileName)) continue;
								// Expected to find the file, but didn't - clear the flag
								activity.audioCacheService.setFlag(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (hasExpandedCache && activity.cacheFileExists(cacheItem.fileName)) {
									// File was merged into the expanded cache
									activity.audioCacheService.setFlag(url, true);
								} else {
									// Download is gone - change the status
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							notifyDataSetChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return notifyDataSetChanged;
		}

		@Override
		protected final void onPostExecute(Object updatedObject) {
			// Results from a cancelled task are dropped, and the adapter is redrawn only when
			// something changed and the list still exists.
			final Boolean notifyDataSetChanged = (Boolean)updatedObject;
			if (isCancelled()) return;
			if ((boolean)notifyDataSetChanged && activity.recyclerView != null) {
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

	// Reads the playback mode, binds the service if no bind is active or pending, and registers
	// each receiver that is still null, so repeated starts never register twice. updatePlayerUi at
	// the end only acts once the service is connected.
	@Override public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			// With the default category in the filter, broadcasts that carry that category still
			// match.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	// For expandable lists only: an already expanded manager playlist is expanded again, and a
	// saved one is loaded again with the 86400000 ms age limit.
	@Override protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
	        AdManager.refresh();
	        CacheState playlistStatus = Radio145015_PlaylistManager.getStatus(this);
	        if (playlistStatus == CacheState.EXPANDED) {
		        expandPlaylist();
	        } else if (playlistStatus == CacheState.SAVED) {
		        loadPlaylist(86400000L);
	        }
        }
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onPause() {
		super.onPause();
		// Keeps the scroll position, player state and current index in the activity's private
		// preferences for restoreListPosition.
		saveListState();
		retainingInstance = false;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	// sync task, unbinds, and unregisters all three receivers. Cached view references are cleared
	// so they are looked up again after restart, and the blink and progress timers stop.
	@Override public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (Radio145015_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// serviceBinding is included because unbindService must also match a bind that has not
			// connected yet.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
		stopBlinking();
		if (timeView != null) timeView.removeCallbacks(progressUpdater);
	}

	@Override public void onDestroy() {

		// A track-info fetch still running is cancelled before the activity goes away, and the
		// service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag, then returns whatever the parent class retains.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Writes the keys that onCreate reads back. The dialog's scroll offset is stored only while
	// track info is showing, and pendingItem only when a fetch is in progress.
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Registers an empty playlist with the right folder, modes and id as the manager's current
		// list, then sends the ids of the four resource arrays for the manager to expand into it.
		// The result is saved to the same JSON file that loadPlaylist reads, and the spinner waits
		// for PLAYLIST_EXPANDED or an ERROR.
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145015_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio145015/radio_playlist_12";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.playlistId = getClass().getName();
		Playlist expandablePlaylist = playlistExpander.build();
		Radio145015_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145015_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145015_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145015_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145015_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145015_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

    private void refreshPlaylistView() {
        // This method needs to be called after the new playlist is loaded.
        if (recyclerView == null) return; // views need to be already created
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145015));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayOnStart) return;
            else {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }


    @Override public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145015");
	}

	/**
	 * Plays a track in the list by sending an intent to the service.
	 * @param trackIndex int value giving the index of the selected track in playlist.
	 */
	private void playTrack(int trackIndex) {
        // The current index is set before the adapter lookup, so it stays moved even when no item
        // is found and nothing plays. The service gets this playlist with auto-start off, and the
        // play intent carries the index. titleView is cleared so that updatePlayerUi looks up the
        // view and rewrites the now-playing title.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
		if (audioItem == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			// Binding with the same intent covers a service that is not connected yet; otherwise
			// the controls are refreshed at once.
			if (!serviceBound) { // if not already bound, bind
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else updatePlayerUi();
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Repeat and shuffle choices are stored in this named preference file, while scroll state
		// is kept in the activity's own preferences.
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
	}

	// Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE
	// with a synchronous commit, and shows the toast only when it has text.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// Sets both the activity's playlist and the service's playlist, which may be the same object,
	// and stores the name under PLAYLIST_MODE.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist tempPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (tempPlaylist != null) tempPlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The shuffle mode comes from the playlist first, then the service, then defaults to
		// SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Scroll the list back to the saved position
	private void restoreListPosition() {
		// Scrolls to the saved listIndex, or to the top when none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int trackPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(trackPosition);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, for example during a layout pass
			// with no complete row, is stored as 0.
			int trackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackPosition == RecyclerView.NO_POSITION) trackPosition = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, sharing is always shown as an action with its icon; otherwise the entry is
		// removed from the menu.
		if (shareOptionEnabled) {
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

		// The refresh entry is kept only when needed. A spinner request made before the menu
		// existed is carried out now, because refreshItem is set just before.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Handles the menu choices. Shuffle choices return false, so the parent class also gets them,
	// and the repeat choices count as handled only when a playlist exists.
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio145015");
				result = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
				}
				result = true;
				break;
			}
			case R.id.share: {
				// The share text uses the service's now-playing text plus the URI of a remote
				// current item. Without an active service it uses the playlist's current item, and
				// when everything is empty it falls back to the app name.
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildListeningToText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service exists, a playlist exists, and the two are the same playlist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Each context-menu entry stores the row position as its item id and the action as its group
	// id, which onContextItemSelected reads back.
	@Override public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Add the track info item
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones need telephony as well as the switch; for example, on a device without
			// phone hardware only the notification and alarm entries can appear.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

		@Override public boolean onContextItemSelected(MenuItem menuItem) {
			// The row position comes back as the item id; -1 skips every action and goes to the
			// parent class.
			int position = menuItem.getItemId();
			if (position != -1) {
				int groupId = menuItem.getGroupId();
				Intent intent;
				switch (groupId) {
					case 6: { // show track info
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								pendingItem = audioItem;
								// Dialog 3 is the progress dialog; its onPrepareDialog starts the
								// fetch for pendingItem.
								showDialog(3);
							}
						}
						return true;
					}
					case 1: { // set ringtone
						if (ringtoneEnabled) {
							// Sound actions first need the system write-settings permission and
							// then storage permission; the request code 1, 2 or 3 picks the sound
							// type.
							if (canWriteSettings()) requestStoragePermission(1, position);
							else requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					case 2: { // set notification sound
						if (notificationEnabled) {
							if (canWriteSettings()) requestStoragePermission(2, position);
							else requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					case 3: { // set alarm sound
						if (alarmEnabled) {
							if (canWriteSettings()) requestStoragePermission(3, position);
							else requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					case 4: { // share
						if (shareContextEnabled) {
							intent = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(position);
								if (audioItem != null) {
									// Show the share dialog
									String message = buildListeningToText(audioItem);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						return true;
					}
					// Downloads the item and plays it afterwards: a PLAY intent for this track,
					// with a PendingIntent that reloads the saved playlist, is wrapped in a
					// PendingIntent that the cache service fires when the download is done.
					// Separate request codes keep the two PendingIntents apart. Live streams and
					// items that cannot be downloaded are skipped.
					case 11: { // play after caching
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.nextRequestCode();
								Playlist playlistToPass = this.playlist;
								String titleToPass = audioItem.title;
								Intent startPlayingIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null,
									this, AudioService.class);
								startPlayingIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
								startPlayingIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
								if (playlistToPass != null) {
									startPlayingIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlistToPass.id);
								}
								startPlayingIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
									Radio145015_PlaylistManager.getActionPrefix());
								if (titleToPass != null && !titleToPass.isEmpty()) {
									startPlayingIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", titleToPass);
								}
								Intent loadAfterIntent = Radio145015_PlaylistManager.createLoadIntent(this, "Radio145015_playlist.json");
								startPlayingIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadAfterIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startPlayingIntent, 0);
								if (autoPlayIntent != null) {
									// The bound cache service is called directly; without it, a
									// DOWNLOAD intent starts the service with the same URI and
									// autoplay intent.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
									} else {
										Intent startCachingIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										startCachingIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
										startCachingIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
										startCachingIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(startCachingIntent);
									}
									getEventPrefix();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio145015");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						return true;
					}
					case 12: { // queue for caching
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								}
								else {
									Intent intent1 = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent1.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
									intent1.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
									startService(intent1);
								}
							}
						}
						return true;
					}
					case 13: { // cancel caching
						// Cancelling a download needs the bound cache service; without it the
						// choice does nothing.
						if (this.playlist != null && audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						return true;
					}
					case 14: {
						playTrack(position);
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio145015");
						return true;
					}
					case 15: {
						playTrack(position);
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio145015");
						return true;
					}
					case 16: { // pause
						boolean isCurrentTrack = false;
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if (audioService != null && playlist != null) {
							isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						}
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent1);
						}
						return true;
					}
					case 17: { // stop
						boolean isCurrentTrack = false;
						if (audioService != null && playlist != null) {
							isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						}
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent1);
						}
						return true;
					}
					case 18: {
						boolean processedInPlayer = false;
						// On the playing track, playback stops before the cached size is set to 0.
						// Any other row only has its size set, which needs the bound cache
						// service, and the rows are redrawn after either change.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (audioCacheService != null) audioCacheService.setSize(playlist.getUri(position), 0);
								processedInPlayer = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(position), 0);
								processedInPlayer = true;
							}
							if (processedInPlayer) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					}
					case 19: { // delete cached file
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								// Without the bound service the delete goes through a DELETE
								// intent to the cache service.
								if (audioCacheService != null) {
									audioCacheService.deleteCache(audioItem.uri);
								}
								else {
									Intent intent1 = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent1.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
									startService(intent1);
								}
							}
						}
						return true;
					}
				}
			}
			// Menu choices not handled above go to the parent class.
			return super.onContextItemSelected(menuItem);
		}

	// Asks for storage permission, remembering the request and the item, then sets the sound.
	private void requestStoragePermission(int requestCode, int index) {
		// Stores the request before asking, because the answer arrives later in
		// onRequestPermissionsResult under the same code. When storage permission is already
		// granted the sound is set at once and the pending state is cleared.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user refused before, a confirm dialog explains the need first; OK asks again,
			// while Cancel or dismissing clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio145015.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Execute the operation that triggered the request
			switch (requestCode) {
				case 1: {
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that tells them apart by the button value; the cancel
		// listener covers a dialog dismissed without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// The last text given to setTrackTitle, kept even when the title view is missing, and saved
	// across recreation.
	private String statusText;

	// Codes 1 to 3 set the ringtone, notification or alarm sound for the remembered row once the
	// first result is a grant. Other codes go to the parent class, and the pending state is
	// cleared in every case.
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// OK opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50,
		// and onActivityResult continues from there; any other answer clears the pending state.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

	// Filled by fillTrackInfo, read by onPrepareDialog for dialog 2, and kept in the saved
	// instance state.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the task and pending item, then posts to the handler, which was created with the
		// activity, so the dialog work runs on that handler's thread. The progress dialog is
		// removed before the result dialog is shown.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			public final void run() {
				removeDialog(3);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0; // this one's always at the top
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}

	private boolean isNewBadHtml(String url) {
		// True for any non-null URL other than the last stored one; for example, with lastBadHtml
		// "x", "y" gives true and "x" gives false.
		return url != null && !url.equals(lastBadHtml);
	}

	// Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
	// indeterminate progress dialog whose cancel stops the running fetch and removes the dialog.
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Every section (artist, album, year, Shoutcast, description) shows its heading, divider
		// and text only when it has non-empty text, and is hidden otherwise; the title always
		// shows, falling back to track_has_no_title.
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
				View viewToShow = trackInfoView.findViewById(R.id.artist_heading);
				View viewToShow2 = trackInfoView.findViewById(R.id.artist_line);
				TextView viewToAdd = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.VISIBLE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.VISIBLE);
					}
					if (viewToAdd != null) {
						viewToAdd.setText(trackInfoArtist);
						viewToAdd.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.GONE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.GONE);
					}
					if (viewToAdd != null) {
						viewToAdd.setVisibility(View.GONE);
					}
				}
				viewToShow = trackInfoView.findViewById(R.id.album_heading);
				viewToShow2 = trackInfoView.findViewById(R.id.album_line);
				viewToAdd = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.VISIBLE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.VISIBLE);
					}
					if (viewToAdd != null) {
						viewToAdd.setText(trackInfoAlbum);
						viewToAdd.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.GONE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.GONE);
					}
					if (viewToAdd != null) {
						viewToAdd.setVisibility(View.GONE);
					}
				}
				viewToShow = trackInfoView.findViewById(R.id.year_heading);
				viewToShow2 = trackInfoView.findViewById(R.id.year_line);
				viewToAdd = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.VISIBLE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.VISIBLE);
					}
					if (viewToAdd != null) {
						viewToAdd.setText(trackInfoYear);
						viewToAdd.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.GONE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.GONE);
					}
					if (viewToAdd != null) {
						viewToAdd.setVisibility(View.GONE);
					}
				}
				viewToShow = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewToShow2 = trackInfoView.findViewById(R.id.shoutcast_line);
				viewToAdd = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.VISIBLE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.VISIBLE);
					}
					if (viewToAdd != null) {
						viewToAdd.setText(trackInfoShoutcast);
						viewToAdd.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.GONE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.GONE);
					}
					if (viewToAdd != null) {
						viewToAdd.setVisibility(View.GONE);
					}
				}
				viewToShow = trackInfoView.findViewById(R.id.description_heading);
				viewToShow2 = trackInfoView.findViewById(R.id.description_line);
				viewToAdd = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.VISIBLE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.VISIBLE);
					}
					if (viewToAdd != null) {
						viewToAdd.setText(trackInfoDescription);
						viewToAdd.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll offset is applied in a posted runnable, after the new text
						// has been laid out.
						if (scrollView != null) scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (viewToShow != null) {
						viewToShow.setVisibility(View.GONE);
					}
					if (viewToShow2 != null) {
						viewToShow2.setVisibility(View.GONE);
					}
					if (viewToAdd != null) {
						viewToAdd.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the fetch that fits the item. A live stream gets a metadata fetch when its
			// URL differs from lastBadHtml and empty Shoutcast info otherwise; an asset is read
			// from its file descriptor; anything else is probed as a stream.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.DownloadListener listener = new Radio145015$15(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoListener listener = new Radio145015$16(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path example: folder "Radio145015/radio_playlist_12" and uri
						// "a.mp3" give "Radio145015/radio_playlist_12/a.mp3"; a null or empty
						// folder uses the uri alone.
						String assetFile = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the task state is cleared and a
						// runnable built from the item is posted instead.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio145015$17(this, item));
						}
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item the progress dialog is removed in a posted runnable, after this
			// prepare call returns.
			if (handler != null) handler.post(
				new Runnable() {
					public final void run() {
						removeDialog(3);
					}
				}
			);
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	AudioItem pendingItem;

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. If writing is now allowed the storage
		// step follows, and otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	TrackInfoTask trackInfoTask;

	// volatile gives visibility across threads; it is saved and restored under the "LastBad7Html"
	// key.
	volatile String lastBadHtml;

	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
		// Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony when a ringtone is wanted. Only then is SetRingtoneService started with the
		// item, the folder and the type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemIndex)) audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int item) {
		// Only the three RingtoneManager types used by the menu have names; any other value throws
		// IllegalArgumentException.
		switch (item) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(item));
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}


	// For example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", then
	// the URL if the item shares it. With no title, only the URL is used. A non-empty result is
	// wrapped in the listening_to string.
	private String buildListeningToText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The present parts are joined with ", " in album, artist, year order; for
				// example, artist "B" and year "2001" with no album give "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					message = title + " (";
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasYear) {
						message += year;
					}
					message += ")";
				} else {
					message = title;
				}
				if (audioItem.isRemote()) {
					if (message.length() > 0) message += " ";
					message += audioItem.uri;
				}
			}
			else {
				String audioFile = audioItem.uri;
				if (audioFile != null && audioFile.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	@Override public void onClick(View v) {
		if (v == null) return;
		int viewId = v.getId();
		// Play starts at the playlist's current index, or 0 without a playlist. Previous and next
		// go to the service when it plays this list, and otherwise just move the playlist cursor
		// and redraw the rows.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145015");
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle icon toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// This icon just cycles through the repeat modes.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The repeat icon cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
			// playlist it starts from OFF.
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	// Show a spinner while refreshing playlist
	private void showRefreshSpinner() {
		// Before the menu exists the request is only remembered, and onCreateOptionsMenu turns it
		// on later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	// Update the player controls from the service state
	private void updatePlayerUi() {
		// Acts only when the service plays this playlist. The title is rewritten only when
		// titleView is null. Any pending progress update is removed before a new one is posted, so
		// only one 1000 ms chain runs.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) // get position every second
					if (timeView != null) {
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Ask the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAgeMillis) {
		// The age limit travels as an extra to the manager, which reads the same JSON file that
		// savePlaylist writes.
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.action.LOAD", null, this, Radio145015_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145015_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Save the playlist to a file
	private void savePlaylist() {
		// The manager gets the list to save as its current playlist, because the intent only
		// carries the file name.
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.action.SAVE", null, this, Radio145015_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145015_playlist.json");
		Radio145015_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service plays this list; for example, playing
		// another playlist still shows Play.
		boolean showPause = (isPlaying && isPlayingThisPlaylist());

		// Update play button
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update pause button if one is present
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are skipped; otherwise the single shared toast gets the new text.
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

	private void setTimeText(String text) {
		// Found lazily because onStop clears cached views; without a time view the text is
		// dropped.
		if (timeView == null)
			timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored first, so it survives even when there is no title view.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean cacheFileExists(String file) {
		// False when the cache service is unbound or the name is null or empty; otherwise the file
		// is checked at the path the service builds.
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getPath(file)).exists();
	}

	// Fill the track info fields from the item and its Shoutcast status
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Shoutcast data is used only when info is non-null and not the same object as
		// ShoutcastInfo.empty(). A song title is added below the item title after two line
		// separators, and status 0 shows offline. Artist, album and year are set empty, so those
		// sections stay hidden.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Stop the time display blinking and leave it visible
	private void stopBlinking() {
		// Needs a known time view, and leaves the time visible once the timer stops.
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Sets the seek bar (if the layout has one) to 0 and the time text to "0:00".
		if (seekBar == null) seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) blinkTimer.start();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static Playlist.RepeatMode getRepeatMode() {
		// Returns OFF in every case, so each loaded or expanded playlist starts without repeat.
		return Playlist.RepeatMode.OFF;
	}

	// Hand the new playlist to the service, keeping its current track and player state
	private void inheritServiceState(Playlist newPlaylist) {
		// If the service's list does not match the current one but is the same playlist as the new
		// one, its index is reused when it still points at the service's current item. Otherwise
		// the item, then its URI, is looked up in the new list, and an invalid result keeps the
		// new list's index. A different playlist returns early without handing the list over.
		if (audioService != null && newPlaylist != null) {
			Playlist playlistToInherit = audioService.getPlaylist();
			if (playlistToInherit != null) {
				Playlist.ensureInitialized();
				if (!playlistToInherit.matches(playlist)) {
					if (!playlistToInherit.isSamePlaylist(newPlaylist)) return;
					// Service is playing the same playlist. Save current track and player state.
					int trackIndex = playlistToInherit.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(playlistToInherit.getItem(trackIndex), audioService.getCurrentItem())) {
						// Look for the service's playing track in the new playlist.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) trackIndex = newPlaylist.indexOf(audioItem.uri);
						}
						else trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
				}
				// The player state is copied whenever the service has a playlist, matching or not.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Fixed display switches: no seek bar, time text and title shown.
	private static boolean showsSeekBar() {
		return false;
	}

	private static boolean showsTimeText() {
		return true;
	}

	private static boolean showsTrackTitle() {
		return true;
	}

	// Returns false in every case, which is why auto-start is set false and cache-based behaviour
	// stays off.
	private static boolean usesAudioCache() {
		return false;
	}
}
