/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which it drives with start intents and watches through local broadcasts. onCreate either builds
 * the playlist straight from resource arrays or asks Radio145116_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver installs the result and hands it to the service. onStart binds
 * the service and registers three receivers; onStop saves the playlist, unbinds and unregisters
 * them, so callbacks that touch audioService or the cached views check for null first. The
 * playlist field may become the service's own instance when both hold the same list, so index and
 * state changes are seen on both sides. Long-press menus lead to track-info dialogs, sharing and a
 * permission chain for setting ringtones.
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
 * Acts as its own click listener for the control buttons and as both listeners passed to
 * PlaylistAdapter, so row taps arrive in onItemClick and row long-presses in onCreateContextMenu.
 */
public class Radio145116 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean autoStart = true;

	/**
	 * String array read by getParentClassNamesArray; it is the list of parent class names handed
	 * to the base activity.
	 */
	private static final int ARRAY_RESOURCE = R.array.activity_000_classes;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day. It is sent as the maximum age of the saved playlist
	 * file on load; onCreate sends 0 instead when a track-info dialog is showing or being fetched.
	 */
	private static final long FORCE_LOAD_MILLISECS = 24*60*60*1000;
	/**
	 * Written into audioService.playerType and into intent extras every time this activity hands
	 * its playlist to the service or starts playback.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * Ids for the showDialog/onCreateDialog pair. The loading dialog appears first while metadata
	 * is fetched, and the track-info dialog replaces it once the result is posted back.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_METADATA_LOADING = 3;

	/**
	 * Set in playbackConnection.onServiceConnected and set to null only in onDestroy, so after a
	 * disconnect it can still hold the old service; each use checks it for null.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the context-menu actions that need the cache send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Last non-default swatch color; it is applied as the background of the inflated
	 * music_controls layout.
	 */
	private int toolbarColor;
	private MetadataLoader metadataFetcher;

	/**
	 * Static, so one helper is shared by all instances of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker
			= new MivorioActivity.ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The base activity reads the parent class names from this resource array.
		return getResources().getStringArray(ARRAY_RESOURCE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145116_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatchColor of -1 means take the primary color from the theme named by
	 * R.attr.toolbar_theme; if that theme cannot be resolved (id 0), primaryColor keeps its
	 * current value. The result tints the play, pause and stop images and colors the title and
	 * elapsed-time text.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeType = R.attr.toolbar_theme;
			int themeResId = ThemeUtils.getThemeResId(this, themeType);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = swatchColor;
		}
		// accentColor falls back to the primary color and is only replaced when the toolbar theme
		// resolves, in which case it becomes the theme's text color for that primary.
		accentColor = primaryColor;
		int themeType = R.attr.toolbar_theme;
		int themeResId = ThemeUtils.getThemeResId(this, themeType);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		// Each view lookup may return null, for example when the radio_controls stub did not
		// inflate, so each tint is guarded separately.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only a real swatch (not -1) changes the controls background; the text color is always passed
	 * on, and a -1 text color makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The stub must be inflated before the button lookups below, because play, pause and stop
		// live in the radio_controls layout it loads.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio145116_activity_title);
		// Because the inflated layout keeps its own id, onToolbarSwatchReady later finds the
		// inflated LinearLayout under this same music_controls id.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (null != viewStub) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id it declares.
			viewStub.setInflatedId(View.NO_ID);
			if (null == viewStub.inflate()) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up once and cached; updatePlayPauseButtons repeats the same lazy
		// lookup if they were still null here.
		if (null == playButton) {
			playButton = findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}
		// The layout must provide R.id.recycler; playTrack and the receivers call
		// recyclerView.getAdapter() without checking it for null.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means no station has been chosen yet, so the id comes from AppConfig; share texts
		// later use it to get the app name.
		if (stationId == -1) {
			stationId = AppConfig.getStationId(this);
		}
		// True when a track-info dialog was open or a fetch was still pending before recreation;
		// it makes the playlist load below skip the one-day age limit.
		boolean gettingTrackInfo = false;
		// The keys read here are the ones written in onSaveInstanceState; a missing key gives
		// false, null or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the last status text right away, before the service connects and
			// updatePlaybackUi can supply a fresh one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The requested track index is read only on a fresh launch, so a rotation does not
			// start the same track again.
			if (savedInstanceState == null) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play at start applies only to a fresh launch that did not come from the
		// notification. Example: a rotation (bundle present) or a notification tap (extra true)
		// both give false.
		autoPlayOnStart = null == savedInstanceState && !fromNotification;
		// When the manager service is idle, the playlist is either loaded from its saved file
		// (expandable) or built here from resource arrays; when it is busy, the result will arrive
		// later through PlaylistManagerReceiver.
		if (!Radio145116_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this
						, R.array.Radio145116_track_types
						, R.array.Radio145116_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked case: a fresh launch with no dialog passes 86,400,000 ms; recreation with
				// the track-info dialog open passes 0.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? FORCE_LOAD_MILLISECS : 0L);
			} else {
				// The non-expandable path builds the playlist synchronously; refreshAdapter then
				// shows it and can auto-play if the service is already bound.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio145116/radio_playlist_31";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this
							, R.array.Radio145116_track_files
							, R.array.Radio145116_track_titles
							, R.array.Radio145116_track_descriptions
							, R.array.Radio145116_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// expandPlaylist sets the same folder, modes and class-name id, so both ways of
				// building give the playlist the same identity fields.
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh launch;
			// after recreation the restored value stands.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this
							, R.array.Radio145116_track_types
							, R.array.Radio145116_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner for an expansion already under way; if the menu is not
			// built yet, startRefreshAnimation defers it.
			if (Radio145116_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies theme-derived colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Can be replaced by the service's own Playlist instance in onServiceConnected or by the
	 * manager's shared playlist in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Runs when the bind from onStart or playTrack completes. It reconciles the activity's
	 * playlist with the service's and then performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through a reference held by the binder; the result can be
			// null, which the checks below handle.
			audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist makes the elapsed time blink, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist and it is the same list, the
				// activity adopts the service's instance so both share the current index; a
				// different list is left untouched. If the service holds none or an empty one, it
				// receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(usesAudioCache());
						PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(usesAudioCache());
				}

				// Auto-play is allowed only when the service is stopped or paused on some other
				// playlist. Example: the service playing another list gives false, yet the flags
				// below are still cleared so no later callback starts playback.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisPlaylist());
				// An explicit track index wins over plain start-up auto-play; both flags are
				// cleared after one attempt.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is left as it was; only the bound flag drops, so onStart can bind
			// again.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service: it first selects the shared cache file, then merges this
	 * activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) (((ServiceBinder) binder).serviceReference.get());
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145116" + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The fetcher reference is dropped together with the cache service connection.
			metadataFetcher = null;
		}
	};

	private SeekBar seekBar;
	/**
	 * These views are cached lazily; onStop clears trackTitleView and seekBar so the next start
	 * looks them up again.
	 */
	private TextView timeCurrentView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Each tick flips titleBlinkOn and shows or hides the elapsed time; it starts on pause and is
	 * stopped on play, stop and onStop.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Reads the position once a second and reschedules itself only while the service is playing,
	 * so it ends by itself on pause or stop. It posts on the seek bar when one exists, otherwise
	 * on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (null != seekBar) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means none is available; the text then shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(formatTime(seekPosition));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * bindRequested stops a second bind while the first connection has not arrived yet. Each
	 * receiver is registered only when its field is null, and onStop nulls them again, so repeated
	 * starts register each receiver once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The playback mode is re-read from preferences on every start, so a changed preference is
		// picked up after returning.
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound  && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and the radio player type.
			Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			// Filters carry the default category; the broadcasts go through LocalBroadcastManager,
			// so only this process's senders reach these receivers.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Returns at once until the service is connected; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	/**
	 * For expandable playlists the manager's stored status picks the next step: EXPANDED triggers
	 * a new expansion, SAVED a load limited to one day, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			CacheState cacheState = Radio145116_PlaylistManager.readStatus(this);
			if (CacheState.EXPANDED == cacheState) {
				expandPlaylist();
			} else if (CacheState.SAVED == cacheState) {
				startPlaylistLoad(FORCE_LOAD_MILLISECS);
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
		// The scroll position is stored on every pause, so restoreListPosition can return to it
		// after the adapter is refreshed.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved here unless the manager is already saving or expanding, which
		// would race with this save.
		if (playlistExpandable && !Radio145116_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled because it reads this activity's fields from a
		// background thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is also done when the bind was only requested, since bindService registered
		// the connection at that point.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Clearing the title view makes updatePlaybackUi refresh the title from the service on the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		titleBlinker.stop();
		// Leaves the time visible after blinking stops and cancels any pending progress tick.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	public void onDestroy() {
		// A running metadata fetch is cancelled so its callback does not post dialog changes for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The pending item is saved so onCreate can tell that a metadata fetch was in progress and
		// reopen it.
		if (pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the track-info dialog is up, so onPrepareDialog
		// can scroll back to it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions sent by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
	 * failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean autoPlay;

			if ("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// autoPlay is true when the service exists and holds either no playlist or the
				// same one. Example: service null gives false; service holding a different list
				// gives false; service with no playlist gives true.
				autoPlay = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				// getShuffleMode reads the old playlist before it is replaced, so the previous
				// shuffle setting carries over; repeat always resets to OFF.
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio145116_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is updated before the adapter, so the current index found by
					// syncServicePlaylist is already set when rows are drawn.
					syncServicePlaylist(playlist);
					refreshAdapter();
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					showsCacheStatus();
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A saved playlist could not be loaded, so it is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				autoPlay = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The expansion intent asked the manager to save afterwards, so this branch does
				// not call savePlaylist; the spinner stops even if no playlist arrived.
				Playlist expandedPlaylist = Radio145116_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The status extra holds a CacheState name; valueOf throws for a name that is not
				// a constant. Only an expansion error changes the UI.
				String statusId = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					CacheState state = CacheState.valueOf(statusId);
					switch (state) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Decides whether the refresh menu item is kept; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Seeds the manager's shared playlist with an empty one carrying folder, modes and id, then
	 * sends the resource array ids so the manager fills it in. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR; the spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.action.EXPAND"
				, null, getApplicationContext(), Radio145116_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145116/radio_playlist_31";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio145116_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145116_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145116_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145116_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145116_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145116" + "_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With a connected service it performs pending auto-play like
	 * onServiceConnected; without one the flags stay set for that callback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145116));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != audioAdapter) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as in onServiceConnected: start only when the service is stopped or
				// paused on another list.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so autoPlayOnStart is not touched.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index, such as a position the adapter could not resolve, is ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145116");
	}

	/**
	 * Sets the playlist's current index first, then hands the whole playlist to the service with
	 * auto-start off and sends the play action with that index. Nothing is sent when the adapter
	 * has no item at the index or the service is not connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapt != null) {
			item = (AudioItem) adapt.getItem(index);
		}
		if (null != item && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi re-read the now-playing text for the
			// new track.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Repeat and shuffle modes are kept in this named preferences file, separate from the
		// activity's own preferences used for the scroll position.
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores its name, and toasts the
	 * message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets shuffle on both the activity's playlist and the service's, which may be the same
	 * object, then stores its name.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Source order: the current playlist, then the service, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity class; without a stored value the list
		// scrolls to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0. The
			// player state and current track are saved alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	/**
	 * Null until the options menu is built, and whenever refresh is removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was asked for before the menu existed; onCreateOptionsMenu starts
	 * it then.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayOnStart;
	private boolean playlistExpandable;
	/**
	 * -1 means no track was requested to start automatically.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the toolbar as an always-visible action; when not allowed it is
		// removed.
		if (shareMenuAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a spinner deferred by
		// startRefreshAnimation starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// This handler always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.share: {
				// Text priority: the active service's now-playing text (unless it is the no_track
				// placeholder) plus the uri of a remote item; otherwise the playlist's current
				// item; otherwise "listening to" with the app name.
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				result = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is stored before expansion so refreshAdapter can return to
				// it when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio145116");
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop goes to the service as an intent; the state change comes back through
				// AudioServiceReceiver.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service and a playlist exist and the service's playlist is the same list
	 * as ours; most broadcast handling depends on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry uses the row position as its item id, so onContextItemSelected gets the track
	 * index from getItemId and the action from the group id. Nothing is added for an invalid
	 * position.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu fileMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				fileMenu.setHeaderTitle(item.title);
				fileMenu.add(
						TRACK_INFO_MENU_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				fileMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only when allowed and the device reports telephony.
			if (ringtoneAllowed && hasTelephony()) {
				fileMenu.add(
						RINGTONE_MENU_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				fileMenu.add(
						NOTIFICATION_SOUND_MENU_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				fileMenu.add(
						ALARM_SOUND_MENU_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				fileMenu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 goes to the base class. Track info only records the item and shows the
	 * loading dialog; the fetch itself starts in onPrepareDialog.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == TRACK_INFO_MENU_GROUP_ID) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_METADATA_LOADING);
				}
			}
			return true;
		}
		// For ringtone, notification and alarm, write-settings access is checked first: with it
		// the storage permission is requested, without it the settings dialog comes first. The
		// request code doubles as the sound type and is carried through onActivityResult and
		// onRequestPermissionsResult.
		switch (groupId) {
			case RINGTONE_MENU_GROUP_ID:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_WRITE_PERMISSION_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_RINGTONE, itemId);
					}
				}
				break;
			case NOTIFICATION_SOUND_MENU_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION, itemId);
					}
				}
				break;
			case ALARM_SOUND_MENU_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_WRITE_PERMISSION_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_ALARM, itemId);
					}
				}
				break;
			case SHARE_MENU_GROUP_ID:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Queues a non-live, downloadable track: a play PendingIntent is built for use when
			// the download completes, and the download goes either straight to the cache service
			// or through a DOWNLOAD intent with autoplay set.
			case QUEUE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two separate request codes keep the play and load PendingIntents
						// distinct, since PendingIntents that differ only in extras would
						// otherwise match.
						int responseCode = RequestCodes.nextRequestCode();
						Playlist playlistCopy = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
						if (playlistCopy != null) {
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145116_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent for loading this activity's
						// saved playlist file.
						Intent loadIntent = Radio145116_PlaylistManager.createLoadIntent(this, "Radio145116" + "_playlist.json");
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, responseCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio145116");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// A plain download without autoplay; live streams and items that are not downloadable
			// are skipped.
			case DOWNLOAD_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_MENU_GROUP_ID: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both play entries behave alike: the tapped track starts through playTrack.
			case PLAY_NOW_MENU_GROUP_ID:
			case PLAY_ONLY_MENU_GROUP_ID: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145116");
				break;
			}
			case PAUSE_MENU_GROUP_ID: {
				// Pause and stop apply only when the tapped row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case STOP_MENU_GROUP_ID: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// If the row is the playing track, playback stops first; either way its cached size is
			// set to 0. Rows are redrawn only when something changed.
			case REMOVE_FROM_PLAYLIST_MENU_GROUP_ID: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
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
					if (changed) {
						RecyclerView.Adapter adapt = recyclerView.getAdapter();
						if (adapt != null) {
							adapt.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case REMOVE_CACHE_ITEM_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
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

	/**
	 * Group ids tell the context-menu actions apart; each value must stay distinct.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int QUEUE_MENU_GROUP_ID = 11;
	private static final int DOWNLOAD_MENU_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
	private static final int PLAY_NOW_MENU_GROUP_ID = 14;
	private static final int PLAY_ONLY_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int REMOVE_FROM_PLAYLIST_MENU_GROUP_ID = 18;
	private static final int REMOVE_CACHE_ITEM_MENU_GROUP_ID = 19;

	/**
	 * With ringtone, notification and alarm false, those entries are never added to the context
	 * menu.
	 */
	private boolean shareMenuAllowed = true;
	private boolean shareAllowed	 = true;
	private boolean ringtoneAllowed  = false;
	private boolean notificationAllowed  = false;
	private boolean alarmAllowed  = false;
	int stationId = -1;

	/**
	 * Codes 1 to 3 serve both as permission request codes and as the pending sound type; 50
	 * identifies the return from the write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_PERMISSION_ALARM = 3;
	/**
	 * -1 means no ringtone request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * A grant queues the pending track with the matching sound type; the pending values are
	 * cleared in every case, including codes for the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					queueRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					queueRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_WRITE_PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					queueRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Stores the pending type and position, then either shows a rationale dialog, requests the
	 * permission directly, or, if it is already granted, queues the ringtone at once and clears
	 * the pending values.
	 */
	private void requestStoragePermission(int ringtoneType, int trackPosition) {
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = trackPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType still holds the code set when this
										// method was entered, so the result comes back under the
										// same request code.
										ActivityCompat.requestPermissions(Radio145116.this
												, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
												, pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this
						, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}
						, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case REQUEST_CODE_WRITE_PERMISSION_RINGTONE:
					queueRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION:
					queueRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_WRITE_PERMISSION_ALARM:
					queueRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * The same listener serves both buttons; its which argument tells them apart. Dismissing by
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M no special write-settings grant exists, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * The positive button opens the system write-settings screen for this package; the pending
	 * values stay set until onActivityResult checks the outcome.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackPosition) {
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = trackPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	TrackInfoTask trackInfoTask;

	/**
	 * Can be called from a background task, so only bookkeeping is done here and the dialog work
	 * is posted to the main thread.
	 */
	void onMetadataFetched(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_LOADING);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * With real stream info the title becomes the item title, a blank line and the song title,
	 * followed by status, listener, peak, maximum and bitrate lines. Example: item "Station" with
	 * song "Song" gives "Station", an empty line, then "Song". Artist, album and year are cleared
	 * so their sections stay hidden.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The != check compares references, so only the exact instance returned by
		// ShoutcastInfo.empty() counts as no info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingTrackInfoItem;

	/**
	 * hasNewStatus skips a fetch for a url equal to this value; it is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;

	private boolean hasNewStatus(String url) {
		// Returns false for a null url or one equal to lastBadHtml.
		return null != url && !url.equals(lastBadHtml);
	}

	private View trackInfoView;

	boolean showingTrackInfo;

	/**
	 * The track-info dialog clears showingTrackInfo on OK or cancel. Cancelling the loading dialog
	 * cancels the running fetch, drops the pending item and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll view.
				trackInfoView = LayoutInflater.from(this)
									.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_METADATA_LOADING: {
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_METADATA_LOADING);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call, so the track-info text is rebuilt each time from the
	 * trackInfo fields. Each section's heading, line and text are hidden when its value is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title text.
					if (null == trackInfoTitle || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; it is only done when
							// the description section is visible.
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
			}
			// Starts the fetch for the pending item: live streams use MetadataFetchTask unless the
			// url matches lastBadHtml, assets read their file descriptor, and other items use
			// StreamInfoTask. Each path ends by posting the loading dialog's removal.
			case DIALOG_METADATA_LOADING: {
				final AudioItem item = pendingTrackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewStatus(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
									new Radio145116TrackResolveListener(this, item));
							trackInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{item.uri});
						} else {
							// No fetch is made, so the dialog shows the item with empty stream
							// info.
							onMetadataFetched(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo audioInfo) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_METADATA_LOADING);
											// A null result or empty title falls back to the
											// playlist item's title.
											trackInfoTitle = audioInfo != null ? audioInfo.title : "";
											if (trackInfoTitle.isEmpty()) {
												trackInfoTitle = item.title;
											}
											trackInfoArtist = audioInfo != null ? audioInfo.artist : "";
											trackInfoAlbum = audioInfo != null ? audioInfo.album : "";
											trackInfoYear = audioInfo != null ? audioInfo.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : "Radio145116/radio_playlist_31";
								// Example: folder "Radio145116/radio_playlist_31" and uri "a.mp3"
								// give "Radio145116/radio_playlist_31/a.mp3"; a null or empty
								// folder leaves the uri alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// If the asset cannot be opened, the pending state is cleared and
								// the loading dialog removed.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_METADATA_LOADING);
										}
									});
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, such as after a restore that saved none, the loading
					// dialog is just removed.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_METADATA_LOADING);
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the write-settings screen: if access is now granted, the stored type and
			// position continue to the storage permission step; otherwise the request is dropped.
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
						requestStoragePermission(pendingRingtoneType, pendingTrackPosition);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and telephony
	 * for the ringtone type; each failure shows a toast. Otherwise it sends the item, the playlist
	 * folder and the type to SetRingtoneService.
	 */
	private void queueRingtone(int trackPosition, int ringtoneType) {
		if (isStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream
								, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
					, getRingtoneTypeLabel(ringtoneType)),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
		}
		return result;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Toggled by titleBlinker on each tick.
	 */
	private boolean titleBlinkOn;

	/**
	 * Last title shown; kept across recreation and used to decide when a stopped player clears the
	 * title.
	 */
	private String statusText;

	/**
	 * Examples: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With album
	 * "B" only it gives "Song (B)". With no title the url is used. A non-empty result is wrapped in
	 * the listening_to string; an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}
				// Remote items get their uri appended after a space; this happens only when the
				// item has a title.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
				result = text;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	private Toast toast = null;
	/**
	 * Fixed start values, replaced by applyThemeColors.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play sends the current index, or 0 without a playlist, together with the whole playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145116");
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
			// While the service plays this list, previous and next go to the service; otherwise
			// only the local playlist moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if (adapt != null) {
					adapt.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if (adapt != null) {
					adapt.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without
			// a playlist it starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
			}
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Created with the activity on the main thread, so background callbacks post dialog work
	 * through it to the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private boolean bindRequested, serviceBound;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Does nothing unless the service plays this playlist. The title is re-read only when the
	 * title view was reset, and the progress tick is removed before posting so only one loop runs.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) return;
		if (isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					if (null != timeCurrentView) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * The age limit is passed as given: one day from onCreate and onRestart, or 0 while a
	 * track-info dialog is open or pending.
	 */
	private void startPlaylistLoad(long forceLoadMillis) {
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.action.LOAD"
									, null, this, Radio145116_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145116" + "_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", forceLoadMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.action.SAVE"
									, null, this, Radio145116_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145116" + "_playlist.json");
		// The playlist must be shared before the intent is sent, since the manager saves the
		// shared playlist.
		Radio145116_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this playlist; otherwise play shows.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (null == playButton) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of stacking
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (null == timeCurrentView) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view cannot be found.
		statusText = trackTitle;
		if (null == trackTitleView) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is empty; otherwise checks the
		// file at the service's path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private void stopBlinking() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Same formatter that updatePlaybackUi calls directly.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Fixed at OFF; PlaylistManagerReceiver applies it to each playlist it installs.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// Keeps the playing position when the service's playlist is replaced by an equivalent one
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's playlist differs from ours but is the same list as the new one,
				// its playing position is carried over. Example: the service at index 4 playing X
				// keeps 4; if item 4 is not X, X is searched in the new list by item, then by uri,
				// say at 6.
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int savePlayingIndex = servicePlaylist.getCurrentIndex();
					if (savePlayingIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(savePlayingIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							savePlayingIndex = newPlaylist.indexOf(currentItem);
							if (savePlayingIndex == -1) {
								savePlayingIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							savePlayingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(savePlayingIndex)) {
						newPlaylist.setCurrentIndex(savePlayingIndex);
					}
				}
				// The service's player state is copied whenever the service had a playlist, before
				// the new one is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Fixed false; cache status is not shown for this activity.
	 */
	private static boolean showsCacheStatus() {
		return false;
	}

	private static boolean usesAudioCache() {
		// Fixed false, so setAutoStart always receives false from this activity.
		return false;
	}

	int displayRotation = -1;

	PlaybackMode playerType = PlaybackMode.STREAM;


	/**
	 * Compares each playlist item's cache entry with the files on disk and, when the service is
	 * known, marks the playing item. A true result makes onPostExecute redraw the rows. It reads
	 * the activity's fields from a background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Radio145116 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean dataChanged = false;
			int index;
			int count;
			boolean pending;
			boolean updateStatus;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cache = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					count = activity.playlist.size();
					for (index = 0; index < count; ++index) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						updateStatus = item.isSameAs(playingItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A cached flag without a file (or with caching off) is cleared; a
							// DOWNLOADED entry gets the flag when its file exists, otherwise goes
							// back to NONE.
							if (cacheItem.cached) {
								boolean validate = cache && activity.cacheFileExists(cacheItem.fileName);
								if (!validate) {
									activity.audioCacheService.setFlag(uri, false);
									dataChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validate = cache && activity.cacheFileExists(cacheItem.fileName);
								if (validate) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when auto-download is on; a PLAYING
							// or STREAMING entry that is not the current item becomes STOPPED.
							if (download && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// Clear playing item (after it's been set below as the item changes)
								if (!samePlaylist || !updateStatus) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
						// The current item gets STREAMING or PLAYING while playing and PAUSED
						// while paused; in any other state its status stays.
						if (samePlaylist && updateStatus) {
							// Set playing item
							pending = true;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							} else {
								pending = false;
							}
							if (pending) {
								dataChanged = true;
							}
						}
					}
				} else {
					// Without the service only file checks run; a valid cached entry or an entry
					// in any other state is skipped without marking a change.
					count = activity.playlist.size();
					for (index = 0; index < count; ++index) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean validate = cache && activity.cacheFileExists(cacheItem.fileName);
								if (!validate) {
									activity.audioCacheService.setFlag(uri, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validate = cache && activity.cacheFileExists(cacheItem.fileName);
								if (validate) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							dataChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return dataChanged;
		}

		@Override
		protected final void onPostExecute(Boolean dataChanged) {
			// A cancelled task leaves the list as it is.
			if (isCancelled()) return;

			if (dataChanged && null != activity.recyclerView) {
				RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
				if (adapt != null) {
					adapt.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes update the
	 * title, buttons, blinking and seek bar, then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState; valueOf throws for an unknown name or
				// null.
				AudioService.PlayerState state =  AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						showsCacheStatus();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// A missing position extra is read as 0, shown as the start.
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder; with the player stopped and a
				// real title still shown, the title is cleared. Example: stopped with "Song" shown
				// and text "Song 2" gives an empty title.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

}
