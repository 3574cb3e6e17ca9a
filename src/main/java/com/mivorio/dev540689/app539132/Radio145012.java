/*
 * Shows a radio station's track list and drives playback through a bound AudioService. Loading,
 * saving and expanding the playlist are handed to Radio145012_PlaylistManager through
 * start-service intents, and its answers come back as local broadcasts. onCreate either builds the
 * playlist directly from resource arrays or, when those arrays need expanding, asks the manager to
 * load the saved JSON file; PlaylistManagerReceiver then installs the result, reconciles it with
 * the service's playlist and redraws the list. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the bind flags and receiver fields
 * must stay in step across both. Auto-play on first launch runs from whichever of refreshPlaylist
 * and onServiceConnected sees both playlist and service, and sound-setting actions pass through
 * write-settings and storage-permission steps before SetRingtoneService is started.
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

public class Radio145012 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// variables used for setting theme color
	private int swatchColor;
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		// The answer comes entirely from the shared static helper, so it does not depend on any
		// state of this instance.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145012_activity_title);
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Each tick flips timeView between visible and invisible and then inverts timeVisible, so
	 * consecutive ticks alternate and the elapsed time blinks. It is started when the player
	 * pauses, and stopped on Preparing, Playing, Stopped and in onStop, where timeView is forced
	 * back to visible so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	/**
	 * Cancelled and cleared in onStop so a background pass over the cache cannot outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private MetadataLoader metadataLoader;
	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	protected RecyclerView recyclerView;

 	/**
 	 * -1 means not yet known; onCreate fills it from AppConfig, and the share actions use it to
 	 * name the station when no track text is available.
 	 */
 	int stationId = -1;

	/**
	 * Mirrors the last text given to setTitleText even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a stopped player
	 * should blank the title.
	 */
	private String statusText;

	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;

	private TextView titleView;
	private TextView timeView;

	private View trackInfoView;

	/**
	 * True when the track arrays need expanding by the playlist manager. Then the playlist comes
	 * from the saved JSON file or an expand request, the refresh action is offered, and onStop
	 * saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh creation that did not come from the notification. It asks for track 0
	 * to auto-play once, and it is cleared after the first auto-play attempt in refreshPlaylist or
	 * onServiceConnected.
	 */
	private boolean initialLoad;
	/**
	 * Set while the framework retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;

	/**
	 * Held only while the refresh action is in the menu, so startRefreshing and stopRefreshing can
	 * swap its action view for a progress spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it once
	 * refreshMenuItem is available. It is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needsRefresh;

	/**
	 * True while the track-details dialog (id 2) is open; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo fields hold the content of dialog 2. They are written by showTrackInfo, saved
	 * and restored through the instance bundle, and read by onPrepareDialog, so the dialog can be
	 * rebuilt after recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while progress dialog 3 is shown; it is saved as a
	 * Parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, cancelled when dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it may be read from a thread other than the one that writes it.
	 * isNewTrackHtml compares item uris against it, and it is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	// save requests from context menu while we're requesting permission
	private int pendingRequestCode = -1;
	/**
	 * Both hold -1 when nothing is pending. Request codes 1, 2 and 3 mean ringtone, notification
	 * and alarm sound, and the position is the playlist index chosen in the context menu.
	 */
	private int pendingPosition = -1;
	/**
	 * Tracks the cache service connection; onServiceConnected and onServiceDisconnected of
	 * cacheConnection set and clear it.
	 */
	private boolean cacheBound;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Both colors start from this default and are replaced in applyThemeColors when the toolbar
	 * theme attribute resolves or a color is passed in.
	 */
	private int themeColor = 0xdfffffff;
	private int themeTextColor = 0xdfffffff;

	/**
	 * True only between onServiceConnected and unbinding or disconnection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart or playTrackAt does not bind again
	 * before the connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean bindRequested = false;
	
	/**
	 * These flags decide which context-menu entries exist and which selections are acted on. With
	 * the values assigned here, track info and share appear, and the ringtone, notification and
	 * alarm entries do not.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
	/**
	 * Drives the blink toggle; it is read and inverted only by the blinker's runnable.
	 */
	private boolean timeVisible = false;

	/**
	 * Created on the main thread with the activity, so runnables posted to it from background
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service's position, in seconds, once a second while it plays. A position of -1
	 * shows as 0:00. It reschedules itself on the seek bar when one is present and otherwise on
	 * timeView, and stops rescheduling as soon as the service is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int secs = audioService.getPosition();
					if (secs != -1) {
						seekBar.setProgress(secs);
						setTimeText(TimeFormatter.format(secs));
					} else {
						seekBar.setProgress(secs);
						setTimeText("0:00");
					}
					// Removing any queued copy before posting again keeps a single pending update,
					// so repeated starts do not speed up the ticks.
					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// With no seek bar only the time text is updated; for example, 75 seconds is
				// passed to TimeFormatter.format instead of driving the bar.
				final int secs = audioService.getPosition();
				if (secs != -1) {
					setTimeText(TimeFormatter.format(secs));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Read from the default display in onCreate; -1 means it could not be read.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the AutoPlayTrack extra, read only when there is no saved state so a rotation
	 * does not start the track again; -1 means no request, and it is reset to -1 once acted on.
	 */
	private int autoPlayIndex = -1;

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
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here because onStart uses it to register the receivers and onStop to
		// unregister them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145012_activity_title);

		// Fills the stub with the radio controls. An inflated id of -1 leaves the id of the
		// inflated root as written in its layout instead of overriding it.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and wired to onClick; the null checks let a layout without
		// a given button still work.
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

		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a station id that was already set and asks AppConfig only when it is still -1.
		if (stationId == -1) {
			stationId = AppConfig.getStationId(this);
		}

		// isRetaining becomes true when the saved state shows an open details dialog or a pending
		// fetch. That makes the load below accept a saved playlist of any age (0) instead of at
		// most one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms).
		boolean isRetaining = false;
		if (savedInstanceState != null) {
			isRetaining = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isRetaining;
			// The keys read here must match those written in onSaveInstanceState, or restored
			// values silently fall back to null, 0 or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isRetaining = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// Launches from the notification skip the first-load auto-play, so returning to the
			// screen does not restart track 0.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first launch from the launcher gives true; a rotation (saved state present)
		// or a tap on the notification gives false.
		initialLoad = savedInstanceState == null && !fromNotification;

	    // Starts new playlist work only when the manager is idle, so a load or expand already
	    // running is not duplicated by a recreated activity.
	    if (!Radio145012_PlaylistManager.isLoadingOrExpanding(this)) {
			// needsRefresh is tied to expandability here, so only expandable playlists get the
			// refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio145012_track_types, R.array.Radio145012_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// A fresh start accepts a saved playlist up to a day old; a restore that was
				// showing or fetching track info accepts any age, so the details refer to the same
				// list.
				loadPlaylist(!showingTrackInfo && !isRetaining ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays, with
				// repeat off and the current play order, and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Radio145012/radio_playlist_9";
				final Playlist.PlaylistExpander tracks = expander.addTracks(
						this,
						R.array.Radio145012_track_files,
						R.array.Radio145012_track_titles,
						R.array.Radio145012_track_descriptions,
						R.array.Radio145012_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlayOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id ends up as the class name, the same id expandPlaylist gives, so
				// isSamePlaylist can match the list across both paths.
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshPlaylist();
 			}
		} else {
			// While the manager is busy, only a fresh creation recomputes the flags; a recreation
			// keeps the restored ones. The spinner is shown only when an expansion, not a plain
			// load, is running.
			if (savedInstanceState == null) {
				final boolean expandable = Playlist.isExpandable(this, R.array.Radio145012_track_types, R.array.Radio145012_track_files);
				playlistExpandable = expandable;
				needsRefresh = expandable;
			}
			if (Radio145012_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
        }

		// Makes the hardware volume keys adjust music volume on this screen even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyThemeColors to derive the color from the toolbar theme instead of using a
		// supplied color.
		applyThemeColors(-1);
	}

	/**
	 * Colors play, pause, stop, the track title and the current time with themeColor. Because -1
	 * is the sentinel, a caller passing opaque white (which is -1 as an int) gets the theme color
	 * instead.
	 */
	private void applyThemeColors(final int color) {
		// determine what color to use for player control buttons,
		// current position and track title
		if (color == -1) {
			// themeColor changes only when the toolbar theme attribute resolves to a non-zero
			// resource; otherwise it keeps its previous or default value.
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			themeColor = color;
		}
		// themeTextColor starts equal to themeColor and is replaced below when the toolbar theme
		// resolves.
		themeTextColor = themeColor;
		final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrantSwatchColor, final int textColor) {
		// A swatch of -1 means none was found; the bar keeps its background while the text color
		// is still applied, and -1 there falls back to the theme color.
		if (vibrantSwatchColor != -1) {
			this.swatchColor = vibrantSwatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	private static String getEventName() {
		// Lower-cases "Radio", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// always false for this activity; passed on to the audio service
	private static boolean isCachingEnabled() {
		return false;
	}

	@Override
	public void onStart() {
		
        super.onStart();

		// Re-read on every start so a change made on another screen takes effect when the user
		// returns.
		playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 3 matches the
        // playerType this activity assigns whenever it hands a playlist to the service.
        if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
		
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so each start registers at most one instance of each.
        if (audioServiceReceiver == null) {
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
		
        if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
		        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
	    }
	
        if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
		        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
	    }
	
		// audioService is cleared only in onDestroy, so after a stop and restart this can refresh
		// the screen from the previous connection before the new one arrives.
		updateNowPlaying();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart: an EXPANDED status re-runs the expansion,
		// a SAVED status reloads the file with a one-day age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final CacheState status = Radio145012_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == CacheState.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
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

		// Storing the first fully visible row here lets refreshPlaylist scroll back to it when the
		// list is rebuilt.
		saveListPosition();

		// Cleared here so the flag reflects only a retain that happens after this pause.
		retainingInstance = false;

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onStop() {

        super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes of the playlist
		// file are not started together.
		if (playlistExpandable && !Radio145012_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
	    }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding when only a bind was requested also drops a connection still in progress; both
		// flags are reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Blinking and the position updates start again from onServiceConnected on return.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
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
		// Cleared so setTitleText and the seek-bar branches look the views up again after restart.
		titleView = null;
		seekBar = null;

		// Any spinner shown in the action bar is removed because no manager result will be handled
		// until the receivers are registered again.
		stopRefreshing();

	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch and dropping pendingItem stops a late callback from posting dialogs
		// for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is retaining an instance across a configuration change; onPause
		// resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

	    super.onSaveInstanceState(outState);

	    // Saved only while a fetch is pending, so onCreate can tell a pending fetch from none by a
	    // null item.
	    if (pendingItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Written even when null, so a recreated activity gets back exactly the value held now.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is open; otherwise the last
		// stored trackInfoScrollY is kept in the fields but not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

	    super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void expandPlaylist() {
		// The application context ties the service intent to the app rather than to this activity.
		final Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145012_PlaylistManager.class);
		// The expander carries only id and modes; the manager is given the resource ids and fills
		// in the tracks itself. The playlist is handed over through a static setter because it
		// cannot travel in the intent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Radio145012/radio_playlist_9";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio145012_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145012_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145012_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145012_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145012_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145012_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager also writes Radio145012_playlist.json, so the next
		// loadPlaylist finds it; completion comes back as PLAYLIST_EXPANDED.
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// stopRefreshing.
		startRefreshing();
	}

	private void refreshPlaylist() {

		// add playlist to list
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as context, click listener and
		// context-menu listener; later calls only swap the playlist so the list is not rebuilt
		// from scratch.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio145012));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the saved scroll row each time the list is refreshed, including after a load or
		// expand finishes.
		restoreListPosition();

		// Auto-play needs both a playlist and a service; if the service connects later,
		// onServiceConnected runs the same decision.
		if (playlist != null && audioService != null) {

			// An explicit AutoPlayTrack index wins over first-load auto-play. It plays only if the
			// service is stopped, or paused on another playlist; for example, paused on this same
			// playlist, nothing plays but the index is still cleared.
			if (autoPlayIndex >= 0) {
				final boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !playlistPlaying)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (!initialLoad) {
				// Not a first load and no explicit index: leave playback as it is.
				return;
			} else {
				final boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !playlistPlaying)) {
					playTrackAt(0);
				}
			}
			// Cleared after any attempt so later refreshes, such as after an expand, do not start
			// track 0 again.
			initialLoad = false;
		}

	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145012");
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so a position the adapter cannot resolve starts nothing
		// even though the playlist's current index was already moved.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist before the play intent so TRACK_INDEX refers to
				// this list; auto-start is switched off first.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes updateNowPlaying look it up and write the
				// new now-playing text.
				titleView = null;
				// If the connection has dropped, binding again with the play intent reconnects,
				// and onServiceConnected refreshes the display; otherwise the display is updated
				// at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from getPreferences used for the list position;
		// repeat and shuffle modes are stored here by enum name.
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		// Applied to the service and the local playlist, then persisted; commit writes
		// synchronously before the toast is shown.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// A null or empty message means change silently, as the options-menu repeat items do.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {

		// The mode is set on the local playlist and on the service's playlist object, which may be
		// the same instance after onServiceConnected adopted it.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlayList = null;
		if (audioService != null) {
			svcPlayList = audioService.getPlaylist();
		}
		if (svcPlayList != null) {
			svcPlayList.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = null;
		// Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
		// exists.
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private void restoreListPosition() {

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved yet.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is completely visible, as with an empty list, position 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Along with the scroll row, the player state name and current track index
						// are stored when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Sharing is pinned to the action bar with its own icon, or removed from the menu
		// entirely.
		if (shareActionAllowed) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh item is kept only when the playlist is expandable. A spinner requested
		// before the menu existed is started now that the item is available.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshing();
			}
		} else {
			// Clearing the field keeps startRefreshing from touching a menu item that was removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);

	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// The current-track item always answers with a toast on this screen.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved first so the list returns to it after the expanded
				// playlist is shown.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio145012");
				handled = true;
				break;
			// Repeat items are only marked handled when a playlist exists; otherwise the base
			// class gets them.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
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
			case R.id.share:
				// Text comes from the active service: its now-playing text unless empty or equal
				// to no_track, then the uri of a remote item after a space. With the service idle
				// the playlist's current item is described instead.
				StringBuilder shareText = new StringBuilder();
				if (audioService != null && audioService.isActive()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = new StringBuilder(getString(R.string.listening_to, title));
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText.append(" ");
						}
						shareText.append(currentItem.uri);
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildListeningText returns an empty string for an item with neither title
					// nor uri, which falls through to the station-name text below.
					shareText = new StringBuilder(buildListeningText(playlist.getCurrentItem()));
				}
				// Last resort: the listening_to string filled with the station's app name.
				if (shareText.length() == 0) {
					final String stationName = AppConfig.getAppName(this, stationId);
					shareText = new StringBuilder(getString(R.string.listening_to, stationName));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
				startActivity(intent);
				handled = true;
				break;
			// The shuffle items leave handled false, so the base class's handler also runs for
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

		}

		// Items not matched above go to the base class menu handling.
		return handled || super.onOptionsItemSelected(item);

	}

	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// Indexes outside the playlist get no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {

			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group id encodes the action and the item id carries the row position, so
				// onContextItemSelected reads the position back from getItemId. Group 6 is track
				// info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with telephony, since setTrackAsSound refuses
			// ringtones without it.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean refreshList = false;
		// offset is the row position placed in the item id by onCreateContextMenu; -1 means the
		// item did not come from that menu.
		int offset = item.getItemId();
		if (offset == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem selected;
		switch (item.getGroupId()) {
			// Sound actions first need write-settings access; without it the user is sent to the
			// system screen, and onActivityResult resumes with the storage-permission check.
			case 1: // ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkSoundPermission(1, offset);
					} else {
						requestWriteSettingsAndSet(1, offset);
					}
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkSoundPermission(2, offset);
					} else {
						requestWriteSettingsAndSet(2, offset);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkSoundPermission(3, offset);
					} else {
						requestWriteSettingsAndSet(3, offset);
					}
				}
				break;
			// Shares the chosen row rather than the playing track, falling back to the station
			// name when the item yields no text.
			case 4: // share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						selected = playlist.getItem(offset);
						if (selected != null) {
							String text = buildListeningText(selected);
							if (text.length() == 0) {
								final String stationName = AppConfig.getAppName(this, stationId);
								text = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The item is stored before showing dialog 3 because onPrepareDialog reads pendingItem
			// to start the fetch.
			case 6:	// track info
				if (playlist != null) {
					selected = playlist.getItem(offset);
					if (selected != null) {
						pendingItem = selected;
						showDialog(3);
					}
				}
				break;
			// Downloads the item and plays it when done, only for downloadable items that are not
			// live streams. The play request is wrapped in a PendingIntent that the cache service
			// fires after downloading, with playlist id, manager prefix, title and a load intent
			// attached.
			case 11: // play and enqueue
				if (playlist != null) {
					selected = playlist.getItem(offset);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from matching and
						// replacing one created earlier for another item.
						final int requestCode = RequestCodes.nextRequestCode();
						final Playlist cachePlaylist = playlist;
						final String playTitle = selected.title;
						final Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", offset);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
						if (cachePlaylist != null) {
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
								Radio145012_PlaylistManager.getActionPrefix());
						if (playTitle != null && !playTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", playTitle);
						}
						// The load PendingIntent lets the player reload the saved playlist file
						// when it starts from the download callback.
						final Intent loadIntent = Radio145012_PlaylistManager.createLoadIntent(this, "Radio145012_playlist.json");
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
						final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY carries the same
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selected.uri, false, true, autoPlayIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev540689.app539132.extra.FROM_URI",
										selected.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev540689.app539132.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio145012");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without auto-play, again only for downloadable non-live items.
			case 12: // download
				if (playlist != null) {
					selected = playlist.getItem(offset);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri);
						} else {
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev540689.app539132.extra.FROM_URI",
									selected.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev540689.app539132.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13: // cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						selected = playlist.getItem(offset);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
						}
					}
				}
				break;
			case 14:
				playTrackAt(offset);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145012");
				break;
			case 15: // play
				playTrackAt(offset);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145012");
				break;
			// Pause, stop and cancel act only when the row is the current track of the playlist
			// the service is playing.
			case 16: // pause (from context menu)
				if (audioService != null) {
					if (playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(offset)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(offset)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			// For the current track playback is stopped and the cached size reset to 0; for
			// another row only the size is reset. Either way the list is redrawn to show the
			// change.
			case 18: // cancel
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(offset)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								final String id = playlist.getUri(offset);
								audioCacheService.setSize(id, 0);
							}
							refreshList = true;
						} else if (audioCacheService != null) {
							// The uri from the playlist is the key the cache service stores sizes
							// under.
							final String id = playlist.getUri(offset);
							audioCacheService.setSize(id, 0);
							refreshList = true;
						}
						if (refreshList) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached file directly when the cache service is bound, or asks the
			// service by intent otherwise.
			case 19: // delete
				if (playlist != null) {
					selected = playlist.getItem(offset);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selected.uri);
						} else {
							final Intent deleteIntent = new Intent(
									"com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.dev540689.app539132.extra.FROM_URI",
									selected.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, whether or not its conditions let it act.
		return true;
	}

	private void checkSoundPermission(final int requestCode, final int offset) {

		// Stored before any dialog so the rationale buttons, onRequestPermissionsResult and
		// onActivityResult can finish the chosen action.
		pendingRequestCode = requestCode;
		pendingPosition = offset;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android advises an explanation, a dialog comes first and OK triggers the
			// request; otherwise the request is made directly. The request code is the sound type
			// (1 to 3), so the result can be mapped back.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds the sound type set above
										// when OK is pressed.
										ActivityCompat.requestPermissions(Radio145012.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
								}
							}
						},
						new Dialog.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// The result arrives in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With storage already granted the sound is set at once and nothing stays pending.
			switch (requestCode) {
				case 1:
					setTrackAsSound(offset, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(offset, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(offset, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared so a later system callback cannot repeat the action.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}

	}

	private void showPermissionRationale(final String message,
	                                     final Dialog.OnClickListener buttonListener,
	                                     final Dialog.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument, so OK
		// and Cancel behave as written in the caller.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The position comes from pendingPosition because the permission result carries only the
		// request code. An empty grant array, as when the request is interrupted, sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared whatever the outcome, including requests passed to the base
		// class.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private void requestWriteSettingsAndSet(final int requestCode, final int offset) {

		// Stored before the dialog so onActivityResult can resume after the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingPosition = offset;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user allows this package to
								// modify system settings; request code 50 is matched in
								// onActivityResult.
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
						}
					}
				},
				new Dialog.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Runtime write-settings approval exists only from Android 6.0 (API 23); on older releases
		// the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch is over, so the task and pending item are cleared before the result is shown.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Fetch callbacks may arrive off the UI thread; posting to the main-thread handler
			// keeps dialog and field updates on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Without stream metadata the title is the item title and the stream-status
					// section is empty, which hides it in dialog 2.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A song title is added after a blank line; for example, item "Station"
						// with song "Tune" gives "Station", an empty line, then "Tune".
						final String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Stream status lines are online or offline, listeners, peak, maximum and
						// bitrate, each separated by the platform line separator.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + sep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are emptied, so after a fetch those sections of
					// dialog 2 stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The scroll position is reset and dialog 2 is shown after progress dialog 3
					// was removed, so the two never appear together.
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewTrackHtml(final String html) {
		// False for a null uri or one equal to lastBadHtml; for a live stream, false makes
		// onPrepareDialog show empty details instead of fetching.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result;

		switch (id) {
			case 2:		// show track information
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(
						this).setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear the flag so a recreation does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3:		// getting track information
				// The progress dialog only starts here; the fetch begins in onPrepareDialog, which
				// runs on every showDialog(3).
				result = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)result;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// creates it again and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing is filled when the dialog is not meant to be open or its view was never
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					} else {
						titleTextView.setText(trackInfoTitle);
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are hidden together when its value is
				// null or empty and shown together otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out; until
						// then the scroll view has no height to scroll within.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case 3: // we're getting track info: do it in background and update dialog when complete
				// Chooses the fetch by item kind: live streams ask for stream metadata, assets are
				// read from the packaged files, and other items are probed by uri.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// A live-stream uri equal to lastBadHtml is not fetched again; the dialog
					// shows with empty metadata instead.
					if (item.type.isLiveStream()) {
						if (isNewTrackHtml(item.uri)) {
							pendingItem = item;
							final MetadataFetchTask.DownloadListener callback = new Radio145012TrackInfoCallback(this, item);
							final MetadataFetchTask task = new MetadataFetchTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// Empty metadata means title only, with the stream-status section
							// hidden.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoListener callback = new AssetInfoCallback(this, item);
						// Asset paths are joined with the playlist folder when it is set.
						if (item.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								final String audioItemUri = item.uri;
								final String baseDir = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								final String assetPath = baseDir != null && !"".equals(baseDir) ? baseDir + "/" + audioItemUri : audioItemUri;
								task.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								// A missing asset clears the fetch, toasts that the track was not
								// found and removes the progress dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Radio145012.this, R.string.error_track_not_found_title, Toast.LENGTH_SHORT).show();
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Non-asset, non-live items are probed through their uri.
							final StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// no item to get information for
					if (handler != null) {
						// With no pending item, as after a recreation that lost it, the progress
						// dialog is closed with a not-found toast.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Radio145012.this, R.string.error_track_not_found_title, Toast.LENGTH_SHORT).show();
								removeDialog(3);
							}
						});
					}
				}
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsAndSet.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With settings access now granted, the saved action continues with the
				// storage-permission check.
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					checkSoundPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				// Without access the pending action is dropped.
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as having telephony; only phone type NONE is
		// treated as without.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackAsSound(final int position, final int type) {

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for ringtones. Each failure shows its own toast.
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones are refused on devices without a phone radio; notification and
						// alarm sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder to resolve its file and
						// the sound type; it reports back with RINGTONE_SET or ERROR broadcasts.
						final Intent intent = new Intent(this, SetRingtoneService.class);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	private String getSoundTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types are accepted; callers pass exactly those.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private static boolean isStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; a read-only mount fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Wraps the title and any artist, album and year in the listening_to string. For example,
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)", and a web uri is appended after a
	 * space. With no title the uri is used, and with neither "" is returned.
	 */
	private String buildListeningText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// append the available details in parentheses
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result stays empty so callers can fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(final View view) {

		if (view != null) {

			final int id = view.getId();
			// Play sends the local playlist and its current index, or 0 without a playlist, with
			// PLAYER_TYPE 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145012");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves tracks itself; otherwise only
				// the local cursor moves and the list is redrawn to show the new current row.
				if (isPlaylistPlaying()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder, with a toast
				// naming the new state.
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the cycle starts from OFF.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}

	}

	private void startRefreshing() {
		// With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	private void updateNowPlaying() {
		// Only touches the views when the service is playing from this activity's playlist, so
		// another station's playback is not shown here.
		if (audioService != null && isPlaylistPlaying()) {
		    if (audioService.isActive()) {
				// The title is written only when no title view is cached, which is why playTrackAt
				// and onStop clear titleView.
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int secs = audioService.getPosition();
				if (secs != -1) {
					setTimeText(TimeFormatter.format(secs));
				} else {
					setTimeText("0:00");
				}
				// Starts the once-a-second position updates when playing; progressUpdater keeps
				// itself going from there.
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
	        } else {
				setTimeText("0:00");
			}
		    updatePlayButtons(audioService.isPlaying());
	    }
	}

	private void loadPlaylist(final long ageLimitMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		final Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.action.LOAD", null, this, Radio145012_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145012_playlist.json");
		// A file older than this age in milliseconds is not used; 0 is passed after a restore that
		// showed track info.
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.action.SAVE", null, this, Radio145012_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145012_playlist.json");
		// The playlist travels through the manager's static holder because it is not put in the
		// intent.
		Radio145012_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// keeps the audio service's playlist position in step with a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Adopts a newly loaded playlist into the service while keeping the playing track
		// selected. It does nothing without a service or playlist.
		if (audioService != null && newPlaylist != null) {
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist already matches the current one, no index search is
				// needed; the state is copied and the new list installed.
				if (!svcPlaylist.matches(playlist)) {
					// A service busy with a different playlist is left alone entirely.
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the one actually playing.
					// Otherwise the playing item is looked up in the new list by item and then by
					// uri; for example, a track moved from index 3 to 5 after expansion is found
					// at 5.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								index = newPlaylist.indexOf(nowPlaying.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the list show playing or paused on the right row.
				newPlaylist.playerState = audioService.getState();
			}
			// The service then plays from the new list, with PLAYER_TYPE 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updatePlayButtons(boolean isPlaying) {

		// Pause shows only while playing this activity's playlist; during another playlist's
		// playback, play stays visible.
		final boolean showPause = isPlaying && isPlaylistPlaying();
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

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused after that.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String timeText) {
		// The time view is looked up lazily and cached; nothing happens if the layout has none.
		if (timeView == null) {
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	private void setTitleText(String titleText) {

		// Recorded first so the text survives recreation even when the view is missing.
		statusText = titleText;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service object, so calls go straight to it
			// in-process.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateNowPlaying();
			// A paused player of this playlist resumes the blinking time display on reconnect,
			// since onStop stopped it.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// An empty service takes this playlist. When the service already holds the same
			// playlist, the activity adopts the service's instance so both share current index and
			// state, and the adapter is pointed at it.
			if (playlist != null && audioService != null) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// Auto-play runs here when the service connects after the playlist was already
				// built. refreshPlaylist covers the opposite order. autoPlayIndex and initialLoad
				// are cleared so only one of the two paths plays. As there, playback starts only when
				// the service is stopped, or paused on a different playlist.
				final boolean canPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylistPlaying());
				if (autoPlayIndex >= 0) {
					if (canPlay) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					initialLoad = false;
				} else if (initialLoad) {
					if (canPlay) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}
	     }

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cache service selects the shared cache file before merging in this station's
			// cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145012_cache.dat");
	     }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataLoader = null;
		}
		
	};

	/**
	 * Reconciles each playlist item's cache record with the files on disk and the service's
	 * playback, returning Boolean true when anything changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio145012 radio;
		@Override
		protected final Object doInBackground(Object... params) {
			// return true if there were changes
			boolean anyChanges = false;
			// Does nothing without both a playlist and a cache service; the loops stop early once
			// cancelled.
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Cache settings are read once per pass so every item is judged by the same
				// settings.
				final boolean keepFiles = CacheSettings.isCacheEnabled();
				final boolean startDownload = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					final boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in, so no row of this
					// list counts as current.
					final AudioItem nowPlaying = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							// Marks the row currently playing from this playlist, so its PLAYING
							// or STREAMING state is kept.
							final boolean thisItem = item.isSameAs(nowPlaying);
							if (radio.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// A cached item loses its cached flag when caching is off, it has
								// no file name, or the file no longer exists.
								if (cacheItem.cached) {
									if (!(keepFiles
											&& radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists())) {
										radio.audioCacheService.setFlag(uri, false);
										anyChanges = true;
									}
								} else {
									// if file doesn't exist then set cache status to none
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// A DOWNLOADED item becomes cached again if its file
										// exists and caching is on; otherwise its state drops to
										// NONE.
										if (keepFiles
												&& radio.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists()) {
											radio.audioCacheService.setFlag(uri, true);
										} else {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										anyChanges = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only with auto-download on and
								// only when downloadable and not live.
								if (startDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Rows marked playing or streaming that are no longer the
									// current track become STOPPED.
									if (!playlistPlaying || !thisItem) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							// The current row gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused.
							if (playlistPlaying && thisItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									anyChanges = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// With no audio service only the file checks run; playback states are left as
					// they are.
					final int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (radio.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(keepFiles
											&& radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists())) {
										radio.audioCacheService.setFlag(uri, false);
										anyChanges = true;
									}
								} else {
									// if file doesn't exist then set cache status to none
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (keepFiles
												&& radio.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists()) {
											radio.audioCacheService.setFlag(uri, true);
										} else {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										anyChanges = true;
									}
								}
							}
						}
					}
				}
			}
			return anyChanges;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only if the pass changed something and was not cancelled.
			final Boolean anyChanges = (Boolean) result;
			if (!isCancelled()) {
				if (anyChanges) {
					if (radio.recyclerView != null) {
						final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}
	
	/**
	 * Handles the playlist manager's answers; PLAYLIST_SAVED matches none of the branches, so it
	 * changes nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated before playlist is replaced: re-install is needed when the service has
				// no playlist or holds the previous one.
				final boolean restart = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded playlists always get repeat off and keep the current play order.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playOrder = getPlayOrder();
				final Playlist loadedPlaylist = Radio145012_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// make sure play parameters match those selected by user
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// The sync happens before the refresh, so the list opens on the track the
					// service is playing.
					syncServicePlaylist(playlist);
					refreshPlaylist();
					// The playlist is written back through the manager right after loading.
					savePlaylist();
					// The service is given the new instance so it and the activity share one
					// object.
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built from the resource arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handover as a load, without saving here, since expansion already saves, and
				// the spinner stops afterwards.
				final boolean restart = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playOrder = getPlayOrder();
				final Playlist loadedPlaylist = Radio145012_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// make sure play parameters match those selected by user
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylist();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshing();

			} else if ("com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a CacheState; only an expansion error needs action, which
				// stops the spinner.
				final String cacheStatus = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (cacheStatus != null) {
					final CacheState state = CacheState.valueOf(cacheStatus);
					switch (state) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reflects player broadcasts on screen, but only while the service is playing this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen shows only its own
			// playback.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlayerState name.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						// Preparing shows pause, stops blinking with the time visible, and resets
						// the bar and time to zero.
						updatePlayButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							// make sure time pane is visible
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Paused shows play and starts blinking the time display.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							// make sure time pane is visible
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						// Stopped finds the seek bar if needed, resets position and buttons, and
						// clears the title unless it already shows no_track.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && timeView != null) {
							blinker.stop();
							// make sure time pane is visible
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
		        }
				// Every state change redraws the list so row indicators follow the player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in seconds and defaults to 0; without a seek bar only the
				// time text changes.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, other text is replaced by blank
				// unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/** Receiver for broadcasts sent by SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

}
