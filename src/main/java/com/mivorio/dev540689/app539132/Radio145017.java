/*
 * Drives a radio playlist screen: it builds or loads the station's playlist, shows it in a
 * RecyclerView and sends playback commands to a bound AudioService through start intents. It
 * follows the service's local broadcasts to update the track title, elapsed time and play/pause
 * buttons. When the playlist is expandable, it is requested from the playlist manager service, and
 * that service's LOADED, NOT_LOADED and EXPANDED broadcasts replace the activity's playlist and
 * sync it with the copy the audio service holds. onStart binds the audio service and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them, so any
 * service-dependent field may be null outside that window. Context menu entries open track-info
 * dialogs backed by background tasks, set ringtone, notification or alarm sounds behind storage
 * and write-settings permission flows, share items, and download or drop cached audio.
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

public class Radio145017
	extends MivorioActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads the scroll offset from its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved and restored through the
	 * bundle, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh
	 * info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts shown in the track info dialog; onPrepareDialog hides
	 * the heading, divider and text of any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null it is written to the bundle, and on
	 * restore it marks the activity as getting track info, which makes onCreate pass a maximum
	 * playlist age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Background task fetching track info. It is cancelled in onDestroy and when the progress
	 * dialog is cancelled, and cleared in onTrackInfoLoaded.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with an item's URI in isNewHtml; a live stream whose URI equals this value skips
	 * the metadata fetch and shows empty Shoutcast info. Volatile because it is read from task
	 * callbacks.
	 */
	volatile String lastBadHtml;
	/**
	 * The three receivers are created and registered in onStart only while null, and unregistered
	 * and set back to null in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True only for a fresh launch that did not come from a notification; the first of the service
	 * connection or refreshPlaylistView to see a usable service plays track 0 and clears it.
	 */
	private boolean autoStartPending;
	/**
	 * Set when the base class retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when refresh was removed from it;
	 * showRefreshButton falls back to setting startProgressWhenReady in that case.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner should appear once the menu exists; onCreateOptionsMenu
	 * shows it then, and the value survives rotation through the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist that the manager service must expand; it
	 * gates loading, saving and refreshing on restart and stop.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog is on screen; the dialog's OK and cancel listeners clear
	 * it.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It may be replaced by the service's own copy on bind, or by
	 * the manager's copy after a load or expand broadcast.
	 */
	private Playlist playlist;

	/**
	 * Cancelled and cleared in onStop so a background sync never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	private MetadataLoader metadataLoader;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; every use is guarded
	 * because the binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection. When it is null, download and delete requests fall back to
	 * start intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;
	private String statusText;

	/**
	 * Holds -1 until onCreate fills it from AppConfig.getStationId. It is passed to
	 * AppConfig.getAppName for the fallback share text.
	 */
	int stationId = -1;

	/**
	 * Pending ringtone request: the menu group (1 to 3), which also serves as the permission
	 * request code, and the playlist index. -1 means no request, and both are reset once a request
	 * finishes or is cancelled.
	 */
	int permissionRequestType = -1;
	int permissionRequestId = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	// Instance state constants
	private static final String STATUS_TEXT_INSTANCE_STATE_ID = "StatusText";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; changing a key on only
	 * one side drops that value on rotation.
	 */
	private static final String LAST_BAD_7_HTML_INSTANCE_STATE_ID = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_INSTANCE_STATE_ID = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_POSITION_INSTANCE_STATE_ID = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO_INSTANCE_STATE_ID = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_INSTANCE_STATE_ID = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_INSTANCE_STATE_ID = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_INSTANCE_STATE_ID = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_INSTANCE_STATE_ID = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_INSTANCE_STATE_ID = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_INSTANCE_STATE_ID = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_BUTTON_READY_INSTANCE_STATE_ID = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_INSTANCE_STATE_ID = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_INSTANCE_STATE_ID = "PlaylistIsExpandable";

	// Shared preference identifiers
	private static final String SHARED_PREF_FILENAME = "com.mivorio.dev540689.app539132.AudioActivity";
	/**
	 * Keys under which the repeat and shuffle mode enum names are committed to the player
	 * preference file.
	 */
	private static final String SHARED_PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHARED_PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	// Context menu groups; the first three also serve as permission request codes
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Each group id selects a case in onContextItemSelected, and the menu item id carries the
	 * playlist position it applies to.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast toast = null;

	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Tint applied to the play, pause and stop icons and to the title and time text.
	 */
	private int toolbarColorValue = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * bindRequested is set before bindService returns a connection, so onStart does not bind again
	 * while a connection is pending; both flags are cleared together in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Control which entries onCreateContextMenu adds; with the shown values only track info and
	 * share appear.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by the blink runnable, so successive ticks alternately show and hide the elapsed
	 * time.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created on the activity's thread; task callbacks post their dialog work through it so that
	 * work runs on this thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 when no display was found.
	 */
	private int rotation = -1;

	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch. It is played at most once and
	 * then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio145017_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, list and playlist. The playlist comes from resources, from the
	 * manager's saved file, or from an expansion already in progress, depending on whether it is
	 * expandable and whether the manager service is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145017_activity_title);

		// Inflate the controls
		ViewStub controlStub = findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls; setInflatedId(-1) lets the inflated root
		// keep the id from its own layout, and the stub is hidden if inflation yields nothing.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(-1);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held, and is wired to this activity's
		// onClick, which switches on the view id.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // The station id is fetched only while it still holds the -1 initial value.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

		// True while the track info dialog is shown or its data is being fetched
		boolean showingOrGettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Combines the saved dialog flag with a saved pending item below; either one means the
			// user was looking at or waiting for track info.
			showingOrGettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_INSTANCE_STATE_ID);
			showingTrackInfo = showingOrGettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_INSTANCE_STATE_ID);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_INSTANCE_STATE_ID);
			if (pendingItem != null) {
				showingOrGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_INSTANCE_STATE_ID);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_INSTANCE_STATE_ID);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_INSTANCE_STATE_ID);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_INSTANCE_STATE_ID);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_INSTANCE_STATE_ID);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_INSTANCE_STATE_ID);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION_INSTANCE_STATE_ID, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_INSTANCE_STATE_ID);
			// A restored status text is pushed straight into the title view so the last title
			// shows before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_BUTTON_READY_INSTANCE_STATE_ID);
        	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_INSTANCE_STATE_ID);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_INSTANCE_STATE_ID);
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not
			// replay the track.
			if (savedInstanceState == null) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a first launch from the launcher sets this true, while a rotation or a
		// launch with fromNotification=true leaves it false and never auto-plays.
		autoStartPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager service is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built at once from the four resource arrays.
        if (!Radio145017_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio145017_track_types, R.array.Radio145017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is shown or being fetched the limit
                // drops to 0.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !showingOrGettingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: tracks come from the files, titles, descriptions and types
                // arrays under the fixed asset folder, and the adapter is filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145017/radio_playlist_14";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(
                    this,
                    R.array.Radio145017_track_files,
                    R.array.Radio145017_track_titles,
                    R.array.Radio145017_track_descriptions,
                    R.array.Radio145017_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleModeValue();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.playlistId = this.getClass().getName();
                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {  // Playlist manager is active
            // With the manager busy, the flags are recomputed only on a fresh start; a restore
            // keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio145017_track_types, R.array.Radio145017_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager's EXPANDED or ERROR broadcast hides the spinner again.
            if (Radio145017_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// 0xffffffff tells applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Chooses the control tint: the 0xffffffff sentinel takes the toolbar theme's primary colour,
	 * and if the theme attribute is unset the current value is kept; any other value is used as
	 * given.
	 */
	private void applyToolbarColors(int adjustedColor) {
		if (adjustedColor == 0xffffffff) {
			int toolbarThemeId =
				ThemeUtils.getThemeResId( this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarPrimaryColor =
					ThemeUtils.getThemedContext(this, toolbarThemeId);
				toolbarColorValue = ThemeUtils.getPrimaryColor(toolbarPrimaryColor);
			}
		} else {
			toolbarColorValue = adjustedColor;
		}

		// The text colour starts as the tint and is refined against the themed context when the
		// theme exists.
		toolbarTextColor = toolbarColorValue;
		int toolbarThemeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarPrimaryColor =
				ThemeUtils.getThemedContext(this, toolbarThemeId);
			toolbarTextColor = ThemeUtils.getTextColor(toolbarPrimaryColor, toolbarColorValue);
		}

		// Controls are looked up fresh on each call and any missing view is skipped.
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColorValue);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColorValue);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgbColor, int adjustedColor) {
		// A white swatch means no usable swatch, so the controls keep their background, but the
		// tint is still reapplied from adjustedColor.
		if (swatchRgbColor != 0xffffffff) {
			toolbarColor = swatchRgbColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors( adjustedColor);
	}

	/**
	 * "Radio" plus "_event", lowercased, gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String defaultName = "Radio";
		String eventName = defaultName + "_event";
		return eventName.toLowerCase();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; the result may be null, so
			// the steps below check it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();

			updateNowPlaying();

			// Resuming onto a paused track of this playlist restarts the elapsed-time blink.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			// A non-empty service playlist that is the same playlist is adopted; an absent or
			// empty one is replaced by ours; a different non-empty playlist is left alone, so
			// another screen's playback keeps running.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Take over the service's copy so shuffle or repeat changes show.
						playlist = servicePlaylist;
						// 3 is the same player type sent as the PLAYER_TYPE extra in onStart;
						// auto-start follows isCacheEnabled, which returns false.
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Make sure current playlist is playing.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				}
				isCacheEnabled();
				// Playback may start only if the service is stopped, or paused on a different
				// playlist; a service playing or paused on this playlist is never interrupted.
				boolean canStart = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// An explicit auto-play index takes priority over autoStartPending, and both are
				// cleared even when canStart was false so a later reconnect does not start
				// playback.
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (canStart) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Selects the shared cache index file, then merges this activity's own cache file into
			// it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145017_cache.dat");
			isCacheEnabled();
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The metadata loader depends on the cache service, so it is dropped with the
			// connection.
			metadataLoader = null;
			isCacheEnabled();
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current titleBlinkOn state and then flips it, so the time text
			// alternates between visible and invisible.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Shows the service position every 1000 ms, reposting itself only while the service reports
	 * playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null) {
					seekBar = findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar the runnable is reposted on the time view instead.
					isTimeDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		// The playback mode is reread on every start so preference changes take effect on return.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binding happens once per started period; onStop clears both flags so the next onStart
		// binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The START action with PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START",
			    null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Receives state, now-playing text, position, track change and error broadcasts;
			// AudioServiceReceiver ignores all of them unless this playlist is the one playing.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
					playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is bound; onServiceConnected calls it again once the
		// connection arrives.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react on restart: an EXPANDED manager status triggers a fresh
		// expansion, and a SAVED status reloads the file with the 24-hour limit; any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			CacheState status =
				Radio145017_PlaylistManager.getStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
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

		// The scroll position is stored here so refreshPlaylistView can restore it after a reload
		// or recreation.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the ad into the same container used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is neither saving nor expanding, so a save
		// never overlaps work already in progress.
		if (playlistExpandable) {
			if (!Radio145017_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens for a live or pending connection. Clearing bindRequested lets onStart
		// bind again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
				setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(
				playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so they are looked up again; a null trackTitleView also makes
		// updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner, the blink and any pending progress updates so nothing ticks while
		// stopped.
		hideRefreshButton();
		stopTimeBlink();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	public void onDestroy() {
		// An in-flight info task is cancelled so its callback cannot reach a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The pending item is written only when present, so its absence on restore means no fetch
		// was running.
		if (pendingItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO_INSTANCE_STATE_ID, pendingItem);
		}
		bundle.putString(LAST_BAD_7_HTML_INSTANCE_STATE_ID, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO_INSTANCE_STATE_ID, showingTrackInfo);
		// The scroll offset is read from the live dialog only when it is showing; otherwise the
		// bundle omits it and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollable = trackInfoView.findViewById(R.id.scrollview);
			if (scrollable != null) {
				trackInfoScrollY = scrollable.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_POSITION_INSTANCE_STATE_ID, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE_INSTANCE_STATE_ID, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM_INSTANCE_STATE_ID, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST_INSTANCE_STATE_ID, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR_INSTANCE_STATE_ID, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST_INSTANCE_STATE_ID, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION_INSTANCE_STATE_ID, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_BUTTON_READY_INSTANCE_STATE_ID, startProgressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION_INSTANCE_STATE_ID, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_INSTANCE_STATE_ID, playlistExpandable);
		bundle.putString(STATUS_TEXT_INSTANCE_STATE_ID, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Asks the manager service to rebuild the playlist. The playlist skeleton (folder, modes and
	 * id) is built without addTracks and handed over through setCurrentPlaylist, while the track
	 * resource ids travel as extras; SAVE_AFTER_EXPANDING makes the manager save afterwards, and
	 * the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.action.EXPAND",
										 null, getApplicationContext(),
										 Radio145017_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145017/radio_playlist_14";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeValue();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = this.getClass().getName();

		Radio145017_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(
			"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio145017_track_files);
		expandIntent.putExtra(
			"com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio145017_track_titles);
		expandIntent.putExtra(
			"com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio145017_track_descriptions);
		expandIntent.putExtra(
			"com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio145017_track_types);
		expandIntent.putExtra(
			"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145017_playlist.json");
		expandIntent.putExtra(
			"com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner runs until PlaylistManagerReceiver sees EXPANDED or ERROR_EXPANDING.
		showRefreshButton();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// The adapter is created on first use and otherwise handed the new playlist, so the list
		// keeps its listeners.
		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio145017);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		restoreListPosition();

		// Auto-play needs both a playlist and a bound service; otherwise the pending flags stay
		// set for onServiceConnected.
		if (playlist == null || (audioService == null)) {
			return;
		}

		// Make sure current playlist is playing
		if (autoPlayTrackIndex >= 0) {
			boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoStartPending) {
			boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoStartPending = false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative adapter positions, such as a row with no position, are ignored.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145017");
	}

	/**
	 * Moves the playlist to the position, then plays only if the adapter has an item there and the
	 * service is bound. The service receives our playlist with auto-start off and a play intent
	 * carrying TRACK_INDEX.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				// Make sure current playlist is playing
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
				                           null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes updateNowPlaying write the new track's
				// title; when the connection is not bound yet, binding with the same intent brings
				// the title through onServiceConnected.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Private preference file shared by the repeat and shuffle settings.
		return getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, commits it synchronously, and
	 * shows a toast only when a non-empty message is given.
	 */
	private void setRepeatModeWithMessage(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setShuffleModeWithMessage(Playlist.ShuffleMode shuffleMode, String message) {
		// Both the local playlist and the service's playlist receive the mode; they may be the
		// same object after onServiceConnected adopted the service copy.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleModeValue() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			shuffleMode = ((playlist != null) ? playlist.shuffleMode :
						   ((audioService != null) ? audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL));
		}

		return shuffleMode;
	}

	// Repeat mode is fixed for this activity
	private static Playlist.RepeatMode getRepeatModeValue() {
		return Playlist.RepeatMode.OFF;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the saved "listIndex", or to the top when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty or unlaid list,
			// becomes 0. The player state and current track are stored alongside it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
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
        // The share item is shown in the action bar when there is room, otherwise removed
        // entirely.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(
                R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshItem =
                menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(
                R.id.refresh);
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

		switch (item.getItemId()) {
            // Share text priority: the active service's now-playing text (unless it equals
            // no_track) plus a remote item's URI; else the playlist's current item; else the app
            // name. For example, text "Song" and remote URI "u" give listening_to("Song") followed
            // by " u".
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String currentItemDescription = audioService.getNowPlayingText();
                    if ((currentItemDescription != null) && (currentItemDescription.length() > 0) &&
                            !currentItemDescription.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentItemDescription);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent selectIntent = new Intent(Intent.ACTION_SEND);
                selectIntent.setType("text/plain");
                selectIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(selectIntent);

                handled = true;
                break;
            // The scroll position is saved before the playlist is rebuilt so refreshPlaylistView
            // can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145017");

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a playlist exists; the shuffle entries
                // leave handled false, so the base class also receives them.
                if (playlist != null) {
                    setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
				// Show a "no current track" message
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
					                        null, this, audioService.getClass()));
				}

				handled = true;
				break;

		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service holds the same playlist; it gates most UI
		// updates from the service.
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// No menu is built for an invalid position; each added entry carries the position as its
		// item id.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
				MENU_GROUP_TRACK_INFO, position,
				0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires a phone-capable device.
		if (ringtoneAllowed && isPhoneDevice()) {
			menu.add(MENU_GROUP_RINGTONE, position,
			         0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_GROUP_NOTIFICATION, position,
			         0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_GROUP_ALARM, position,
			         0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_GROUP_SHARE, position,
                0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		// An item id of -1 carries no position and goes to the base class; every handled group
		// returns true even when its checks stopped it from acting.
		if (itemIndex != -1) {
			AudioItem anItem;
			int groupId = item.getGroupId();
			switch (groupId) {
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						anItem = playlist.getItem(itemIndex);
						if (anItem != null) {
							pendingItem = anItem;
							// showDialog leads to onPrepareDialog, which starts the fetch for
							// pendingItem.
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					break;

				case MENU_GROUP_RINGTONE:
					// Write-settings access is obtained first; storage permission is checked
					// afterwards inside requestRingtoneAccess.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtoneAccess(MENU_GROUP_RINGTONE, itemIndex);
						} else {
							requestWriteSettings(MENU_GROUP_RINGTONE, itemIndex);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtoneAccess(MENU_GROUP_NOTIFICATION, itemIndex);
						} else {
							requestWriteSettings(MENU_GROUP_NOTIFICATION, itemIndex);
						}
					}
					break;

				case MENU_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtoneAccess(MENU_GROUP_ALARM, itemIndex);
						} else {
							requestWriteSettings(MENU_GROUP_ALARM, itemIndex);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareAllowed) {
						Intent selectIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String nowPlaying = formatNowPlaying(audioItem);
								// formatNowPlaying returns empty only when the item has neither
								// title nor URI, and then the app name is shared instead.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
								}

								selectIntent = new Intent(Intent.ACTION_SEND);
								selectIntent.setType("text/plain");
								selectIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(
									this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (selectIntent != null) {
							startActivity(selectIntent);
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						anItem = playlist.getItem(itemIndex);
						// Only downloadable, non-live items are handled. Two separate request
						// codes keep the play and load pending intents distinct, and the play
						// intent carries the track index, playlist id, manager prefix and title so
						// the service can play once the download finishes.
						if ((anItem != null) && anItem.isDownloadable() &&
							!anItem.type.isLiveStream()) {
							int requestCode = RequestCodes.nextRequestCode();

							Playlist downloadPlaylist = playlist;
							String preferredTitle = anItem.title;
							Intent autoPlayIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
							                                   null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemIndex);
							autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
							if (downloadPlaylist != null) {
								autoPlayIntent.putExtra(
									"com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", downloadPlaylist.id);
							}
							autoPlayIntent.putExtra(
								"com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
								Radio145017_PlaylistManager.getActionPrefix());
							if ((preferredTitle != null) && !preferredTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", preferredTitle);
							}
							Intent loadIntent =
								Radio145017_PlaylistManager.createLoadIntent(
									this, "Radio145017_playlist.json");
							autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD start intent carries the same play pending
								// intent as AUTOPLAY_INTENT.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(anItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent =
										new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
										           null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
									                        anItem.uri);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio145017");
							} else {
								Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						anItem = playlist.getItem(itemIndex);
						if ((anItem != null) && anItem.isDownloadable() &&
							!anItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(anItem.uri);
							} else {
								Intent downloadIntent =
									new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
									           null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
								                        anItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						anItem = playlist.getItem(itemIndex);
						if (anItem != null) {
							audioCacheService.cancelDownload(anItem.uri);
						}
					}
					break;

				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_STREAM:
					playTrack(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145017");
					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the selected row is the current item of the
					// playlist the service holds.
					if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(),
						                                null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(),
						                               null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case MENU_GROUP_REMOVE_FROM_CACHE:
					if ((audioService != null) && (playlist != null)) {
						boolean layoutNeeded = false;
						// A current item is stopped in the service before its cache size is reset
						// to 0; for any other item the reset needs the bound cache service. Rows
						// are redrawn only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							// The item is current in the service, so it is cleared there first
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(itemIndex), 0);
							}
							layoutNeeded = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(itemIndex), 0);
							layoutNeeded = true;
						}
						if (layoutNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_DELETE_FROM_CACHE:
					if (playlist != null) {
						anItem = playlist.getItem(itemIndex);
						if (anItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(anItem.uri);
							} else {
								Intent deleteIntent =
									new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
									           null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
								                      anItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending request, then either performs it at once when storage permission is
	 * granted, or asks for it (after a rationale dialog if the system advises one) using the menu
	 * group as request code, so onRequestPermissionsResult can resume it.
	 */
	private void requestRingtoneAccess(int permissionRequestType, int permissionRequestId) {
		this.permissionRequestType = permissionRequestType;
		this.permissionRequestId = permissionRequestId;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message =
					getString( R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK requests the permission; cancel or any other button clears the
						// pending request.
						switch (which) {
							// Positive button clicked
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio145017.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Radio145017.this.permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio145017.this.permissionRequestType = -1;
								Radio145017.this.permissionRequestId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio145017.this.permissionRequestType = -1;
						Radio145017.this.permissionRequestId = -1;
					}
				};

				showPermissionRationale(message, listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
			                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                                  permissionRequestType);
			return;
		}

		// Permission already granted: the menu group maps to the matching RingtoneManager type,
		// and the pending request is cleared afterwards.
		switch (permissionRequestType) {
			case MENU_GROUP_RINGTONE:
				setRingtoneFromItem(
					permissionRequestId,
					RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION:
				setRingtoneFromItem(
					permissionRequestId,
					RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM:
				setRingtoneFromItem(
					permissionRequestId,
					RingtoneManager.TYPE_ALARM);
				break;
		}
		this.permissionRequestType = -1;
		this.permissionRequestId = -1;
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionRationale(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder( this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone, notification and alarm groups; an empty result
		// array means the request was cancelled. The pending request is cleared for every code,
		// including those passed to the base class.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(
						permissionRequestId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(
						permissionRequestId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_GROUP_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(
						permissionRequestId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestType = -1;
		permissionRequestId = -1;
	}

	/**
	 * Shows a rationale and, on OK, opens the system page for modifying settings for this package
	 * with request code 50; onActivityResult resumes the request from there.
	 */
	private void requestWriteSettings(int permissionRequestType, int permissionRequestId) {
		this.permissionRequestType = permissionRequestType;
		this.permissionRequestId = permissionRequestId;

		String message =
			getString( R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// Positive button clicked
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio145017.this.permissionRequestType = -1;
						Radio145017.this.permissionRequestId = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio145017.this.permissionRequestType = -1;
				Radio145017.this.permissionRequestId = -1;
			}
		};

		showPermissionRationale(message, listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// The result code is not used; canWriteSettings is checked again instead. Access continues
		// to the storage check only when a request is still pending.
		if ((requestCode == 50)) {
			if (canWriteSettings()) {
				if ((permissionRequestType != -1) && (permissionRequestId != -1)) {
					requestRingtoneAccess(permissionRequestType, permissionRequestId);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 no runtime check exists, so writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			result =
				Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Called when an info task finishes. The pending state is cleared at once and the dialog work
	 * is posted to the handler, which swaps the progress dialog for the filled-in track info
	 * dialog.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(
						DIALOG_GETTING_TRACK_INFO_ID);

					// A null result, or the ShoutcastInfo.empty() instance compared by reference,
					// shows only the item title with no Shoutcast section.
					if ((shoutcastInfo == null) ||
						(shoutcastInfo == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator =
							System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line,
						// for example "Station", blank line, "Song".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
							                 lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online when status is non-zero, else offline, then current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(
							(shoutcastInfo.status != 0 ?
							 R.string.metadata_status_online :
							 R.string.metadata_status_offline)) +
											 lineSeparator +
											 getString(
												 R.string.metadata_current_listeners,
												 shoutcastInfo.currentListeners,
												 shoutcastInfo.uniqueListeners) +
											 lineSeparator +
											 getString(
												 R.string.metadata_peak_listeners,
												 shoutcastInfo.peakListeners) +
											 lineSeparator +
											 getString(
												 R.string.metadata_max_listeners,
												 shoutcastInfo.maxListeners) +
											 lineSeparator +
											 getString(
												 R.string.metadata_bitrate,
												 shoutcastInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String newHtml) {
		// True for any non-null URI that differs from lastBadHtml; a null URI is never new.
		boolean result = false;
		if ((newHtml != null) && !newHtml.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_GETTING_TRACK_INFO_ID:
				// Cancelling the progress dialog cancels the running task and drops the dialog so
				// it is created fresh next time.
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}

				});
				break;

			case DIALOG_TRACK_INFO_ID:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children; OK and cancel both clear showingTrackInfo.
				trackInfoView =
					LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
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

		switch(id) {
			case DIALOG_TRACK_INFO_ID: {
				// Each section (artist, album, year, Shoutcast, description) is shown only when
				// its string is non-empty, and a missing title falls back to track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout, when
								// the restored offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			} break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				// Chooses the fetch by item kind: live streams query metadata unless their URI
				// matches lastBadHtml, assets are read through an asset file descriptor, and other
				// items are read as streams. A missing pending item just removes the progress
				// dialog.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;

					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Radio145017$15(this, item));
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[]{ item.uri });
						} else {
							onTrackInfoLoaded(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener mp3Callback = new Radio145017$16(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetTask =
								new AssetInfoTask(mp3Callback);
							pendingTask = assetTask;
							try {
								String name = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed, so folder
								// "Radio145017/radio_playlist_14" and URI "a.mp3" open
								// "Radio145017/radio_playlist_14/a.mp3".
								if ((folder != null) && !"".equals(folder)) {
									name = folder + "/" + name;
								}
								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(name) });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
											trackInfoTitle = "Unable to Get Info";

											trackInfoAlbum = item.title +
																": Unable to access item as an asset.";
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO_ID);
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask =
								new StreamInfoTask(mp3Callback);
							pendingTask = streamTask;
							streamTask.execute(new String[]{ item.uri });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
					}
				}
				break;
		}
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules the device
		// out.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and, for ringtones only, a phone device. Each failure shows a toast; success sends the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		boolean externalStorageMounted = isExternalStorageMounted();

		if (externalStorageMounted) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
						this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG)
			.show();
		}
	}

	private String getRingtoneTypeLabel(final int ringtoneType) {
		String label = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				// Any type other than ringtone, notification or alarm throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return label;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// A file counts as available only with a bound cache service, a non-empty name and an
		// existing file at the cache service's path for it.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(audioCacheService.getPath(fileName)).exists();
	}

	// Brings the playlist in line with the one the service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist, one not the same as the new playlist leaves
		// the service untouched; otherwise the current track is carried over. When the service has
		// no playlist the new one is simply pushed.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index is -1 or no longer points at its current item, the
					// current item is looked up in the new playlist by object and then by URI; an
					// index that stays invalid leaves the new playlist's current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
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

	private void stopTimeBlink() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			// The time view is forced visible so stopping mid-blink never leaves it hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void resetProgress() {
		// Zeroes the seek bar when present and shows "0:00".
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Fixed display settings of this activity
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; the service is then given the new playlist only if it
                // had none or was playing the old one.
                boolean autoPlayNeeded = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist takes repeat OFF and the shuffle mode of the playlist it
                // replaces.
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                Playlist newPlaylist = Radio145017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update the copy in saved state.
                    savePlaylist();

                    if (autoPlayNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load without the save, since the expand request already asked
                // the manager to save; the spinner is hidden whether or not a playlist arrived.
                boolean autoPlayNeeded = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                Playlist newPlaylist = Radio145017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (autoPlayNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                // A missing status is ignored; only ERROR_EXPANDING changes the UI, by hiding the
                // spinner.
                if (statusName != null) {
                    // valueOf throws for a status name that CacheState does not define.
                    CacheState status = CacheState.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
		}
	}

	/**
	 * Reconciles cache entries for every playlist item on a background thread: flags of files that
	 * vanished or are no longer cached are cleared, queued items are downloaded, and play states
	 * are matched to the service. It returns whether anything changed, and cancellation is checked
	 * before each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio145017 radio;

		@Override
		protected Object doInBackground(Object[] parms) {
			boolean changed = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				boolean cachingChanged = false;
				boolean queueManagementChanged = false;
				boolean cachingEnabled =
					CacheSettings.isCacheEnabled();
				boolean queueManagementEnabled =
					CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean playlistActive =
						radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem =
						playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int ix = 0; !isCancelled() && (ix < trackCount); ix++) {
						AudioItem item = radio.playlist.getItem(ix);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (radio.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
							// A cached temp entry keeps its flag only while caching is enabled and
							// its file exists.
							if (cacheItem.cached) {
								// Temp file
								boolean uriIsInCache =
									cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName);
								if (!uriIsInCache) {
                                    radio.audioCacheService.setFlag(fromUri, false);
                                    cachingChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {

                                boolean uriIsInCache =
                                    cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName);
                                if (uriIsInCache) {
                                    radio.audioCacheService.setFlag(fromUri, true);
                                } else {
                                    // Downloaded file has gone missing
                                    radio.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.NONE);
                                }
                                cachingChanged = true;
                            }

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download enabled a QUEUED downloadable non-live item
							// starts downloading; a PLAYING or STREAMING entry that is no longer
							// the current item becomes STOPPED.
							if (queueManagementEnabled &&
								(cacheState ==
									CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.download(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
							            (cacheState == CacheItem.CacheState.STREAMING)) &&
								       (!playlistActive || !isCurrentItem)) {
								radio.audioCacheService.setStatus(fromUri,
								                               CacheItem.CacheState.STOPPED);
								queueManagementChanged = true;
							}
						}
						// The current item's entry follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, unchanged otherwise.
						if (playlistActive && isCurrentItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(fromUri,
									                               CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setStatus(fromUri,
									                               CacheItem.CacheState.PLAYING);
								}
								queueManagementChanged = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(fromUri,
								                               CacheItem.CacheState.PAUSED);
								queueManagementChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run and no play state is
					// touched.
					int trackCount = radio.playlist.size();
					for (int ix = 0; !isCancelled() && (ix < trackCount); ix++) {
						AudioItem item = radio.playlist.getItem(ix);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						if (radio.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								// Temp file
								boolean uriIsInCache =
									cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName);
								if (!uriIsInCache) {
                                    radio.audioCacheService.setFlag(fromUri, false);
                                    cachingChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {

                                boolean uriIsInCache =
                                    cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName);
                                if (uriIsInCache) {
                                    radio.audioCacheService.setFlag(fromUri, true);
                                } else {
                                    // Downloaded file has gone missing
                                    radio.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.NONE);
                                }
                                cachingChanged = true;
                            }
						}
					}
				}

				changed = cachingChanged || queueManagementChanged;
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean)result;

			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled()) {
				if (changed) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless this playlist is the one the service holds.
			boolean playlistActive = isPlayingCurrentPlaylist();
			if (!playlistActive) {
				return;
			}

			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState audioServiceState = AudioService.PlayerState.valueOf(stateName);
				switch (audioServiceState) {
					// Preparing shows the new title, switches to the pause button and zeroes the
					// progress before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopped clears the title unless it already shows no_track.
						if ((statusText != null) && !statusText.equals(
							getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
				}
				// After any state change the rows are redrawn so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is shown formatted even without a seek
					// bar.
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is blanked while the service is
				// stopped and the title is not already no_track, matching the Stopped handling.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) && !statusText.equals(
							getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				// An error message, when present, replaces the title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


    @Override
    protected boolean isToolbarEnabled() {
		return true;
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
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Play pushes this playlist to the service and plays its current index, or index 0 when
		// there is no playlist; pause and stop only send the service action.
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = 0;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145017");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When this playlist is playing, the service moves to the previous or next track;
			// otherwise only the local current index moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
					audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
					audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleModeWithMessage(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleModeWithMessage(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading OFF when there is no
			// playlist.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatModeWithMessage(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private void showRefreshButton() {
		// With the menu item present the spinner replaces its icon; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshButton() {
		// Restores the plain icon and clears any remembered spinner request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updateNowPlaying() {
		// Acts only when this playlist is the service's. The title is written only when no title
		// view is cached, and the progress chain is removed before reposting so at most one chain
		// runs.
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			boolean playerIsActive = audioService.isActive();
			if (playerIsActive) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is passed
		// through as MAX_AGE_MILLISECS.
		Intent loadIntent = new Intent("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.action.LOAD",
									   null, this,
									   Radio145017_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145017_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.action.SAVE",
									   null, this,
									   Radio145017_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145017_playlist.json");
		// The playlist reaches the manager through setCurrentPlaylist before the SAVE intent is
		// started.
		Radio145017_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while playing from this playlist.
		boolean playingFromThisPlaylist = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingFromThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingFromThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(
					this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Formats an audio item for sharing:
	//    Item Title (Artist, Album, Year)
	// with only the parts that are present, followed by the URI
	// when the item allows it.
	private String formatNowPlaying(AudioItem item) {
		// Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". An item with no
		// title shares its URI alone. A non-empty result is wrapped in the listening_to string.
		String nowPlaying = "";
		if ((item != null) &&
			(item.title != null) && (item.title.length() > 0)) {
			String artist = item.artist;
			String album = item.album;
			String itemYear = item.year;

			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));
			// Title "Song" with only album "Live" gives "Song (Live)"; album and year give "Song
			// (Live, 1999)".
			if (hasArtist || hasAlbum || hasYear) {
				nowPlaying += item.title + " (";
				if (hasArtist) {
					nowPlaying += artist;
					if (hasAlbum) {
						nowPlaying += ", " + album;
					}
					if (hasYear) {
						nowPlaying += ", " + itemYear;
					}
				} else if (hasAlbum) {
					nowPlaying += album;
					if (hasYear) {
						nowPlaying += ", " + itemYear;
					}
				} else if (hasYear) {
					nowPlaying += itemYear;
				}
				nowPlaying += ")";
			} else {
				nowPlaying += item.title;
			}

			if (item.isRemote()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			}
		} else if ((item != null) &&
				   (item.uri != null) && (item.uri.length() > 0)) {
			nowPlaying += item.uri;
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }
}
