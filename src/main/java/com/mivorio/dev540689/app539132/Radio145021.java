/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService through start-service intents, and updates those controls from the service's local
 * broadcasts. The playlist is either built at once from resource arrays or, when those arrays are
 * expandable, loaded, expanded and saved through the Radio145021_PlaylistManager service, whose
 * results come back as PLAYLIST_* broadcasts. The playlist field is shared with the service: when
 * both hold the same playlist, the activity adopts the service's instance. onStart binds the
 * service and registers the receivers, and onStop undoes both, so broadcast handling stops while
 * the activity is stopped. Row context menus offer track info, sharing, ringtone setting behind
 * permission prompts, and cache downloads.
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
import android.graphics.PorterDuff;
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
 * Serves as its own click listener for the control buttons (onClick), for playlist rows
 * (onItemClick) and for row context menus (onCreateContextMenu), so every user action lands in one
 * of those three methods or in the options menu handlers.
 */
public class Radio145021 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized;
	/**
	 * Created in the static block and used only by isParentReachable to ask whether the parent
	 * activity can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker;
	/**
	 * Background colour for the controls bar, taken from onToolbarSwatchReady when it passes
	 * something other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is absent; it is saved in
	 * the bundle and compared with the no_track string to decide whether a stopped player should
	 * blank the title.
	 */
	private String statusText;
	/**
	 * Filled in by audioConnection once the bind completes and cleared in onDestroy; most methods
	 * return early while it is null, so any control used before the bind finishes does nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set and kept by cacheConnection; the context menu cases fall back to starting
	 * AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background pass that reconciles cache states; onStop cancels it and drops the reference.
	 */
	private CacheStatusTask cacheTask;
	/**
	 * Root view of the track info dialog (id 2), inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog; showTrackInfo fills them and the bundle
	 * carries them across recreation so the dialog can be rebuilt with the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null only between choosing Track info and the
	 * result arriving, and it is saved as a parcelable so a recreated activity knows a fetch was
	 * under way.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml; when a live stream's URI equals it, onPrepareDialog skips the
	 * metadata fetch and shows empty info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays need expanding, which routes loading and saving through
	 * the playlist manager service instead of building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first successful
	 * auto-play check clears it so rebinding or reloading does not start playback again.
	 */
	private boolean autoPlayOnStart;
	private boolean retainInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null before the menu exists or when the refresh entry was removed;
	 * the spinner methods test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * start it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; set from playlistExpandable and
	 * restored from the bundle.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list; after binding it may be replaced by the service's own instance
	 * of the same playlist so both sides share the current index and state.
	 */
	private Playlist playlist;
	private MetadataLoader activePlaybackHelper;
	/**
	 * Views found lazily by id; onStop nulls seekBar and trackTitleView so the next use looks them
	 * up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate reads the station id from AppConfig; the share fallbacks use it to name
	 * the app.
	 */
	int stationId = -1;
	/**
	 * Action waiting on permissions (1 ringtone, 2 notification, 3 alarm) and the playlist index
	 * it applies to; -1 means nothing is pending, and every outcome of the permission steps resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Single toast reused so a new status message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast statusToast = null;
	/**
	 * Tint for the control icons and texts; applyToolbarColor overwrites it from the theme or the
	 * toolbar swatch.
	 */
	private int color = -536870913;
	private int resolvedColor = -536870913;
	private ServiceConnection audioConnection;
	/**
	 * serviceBound is true once the connection has completed, bindPending once bindService has
	 * been called; onStart binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	private ServiceConnection cacheConnection;
	/**
	 * Gates for the ringtone, notification and alarm context entries; each flag is checked both
	 * when the menu is built and when its entry is picked.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuAllowed;

	/**
	 * Flashes the elapsed-time text while playback is paused; startBlinking and stopBlinking drive
	 * it.
	 */
	private BlinkTimer blinkHelper;
	private boolean blinkVisible;
	/**
	 * Updates the seek bar and time text, then reposts itself 1000 ms later only while the service
	 * is playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Handler made when the activity is constructed; showTrackInfo and the error paths of
	 * onPrepareDialog post dialog work through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when none is pending.
	 */
	private int autoPlayTrack;

	/**
	 * Sets the flags to their starting values and builds the service connections, the blink
	 * callback and the progress updater, all of which refer back to this activity's fields.
	 */
	public Radio145021() {
		showingTrackInfo = false;
		serviceBound = false;
		bindPending = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareMenuAllowed = true;
		blinkVisible = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder is expected to be a ServiceBinder whose serviceReference holds the
				// AudioService; a binder of another type would throw ClassCastException here.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				isTimeDisplayEnabled();
				// Fills the title, time and play buttons as soon as the service is known, before
				// any playlist hand-over below.
				updateNowPlaying();
				// A service paused on this same playlist resumes the paused look by blinking the
				// time text.
				if (Radio145021.this.audioService != null && Radio145021.this.isCurrentPlaylist()
						&& Radio145021.this.audioService.getState() == AudioService.PlayerState.Paused) {
					Radio145021.this.startBlinking();
				}
				// With both sides present, a service already holding the same non-empty playlist
				// lends its instance to the activity and adapter; a service with no or an empty
				// playlist receives the activity's playlist; a service playing a different
				// non-empty playlist is left alone.
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(isCachingEnabled());
							isCachingEnabled();
							final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
					}
					isCachingEnabled();
					// An explicit AutoPlayTrack from the launching intent wins over plain
					// auto-start. Both flags are cleared so a later rebind does not restart
					// playback. As in refreshPlaylistView, playback starts only when the service is
					// stopped, or paused on a different playlist.
					final boolean mayStart = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// Playback starts at most once per launch here: autoPlayTrack takes priority,
					// then autoPlayOnStart with track 0, and both are cleared even when mayStart
					// is false.
					if (autoPlayTrack >= 0) {
						if (mayStart) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						Radio145021.this.autoPlayOnStart = false;
						return;
					}
					if (Radio145021.this.autoPlayOnStart) {
						if (mayStart) {
							playTrack(0);
						}
						Radio145021.this.autoPlayOnStart = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// Same binder shape as the audio connection; selectCache is called before
				// loadAndMerge, so the merge runs after the cache file has been chosen.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Radio145021_cache.dat");
				isCachingEnabled();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				cacheBound = false;
				// Dropping the helper here means a reconnect starts with no helper attached.
				Radio145021.this.activePlaybackHelper = null;
				isCachingEnabled();
			}
		};
		// Each tick shows or hides the time text and flips blinkVisible; starting from false, the
		// first tick hides the text, the second shows it, and so on.
		blinkHelper = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Radio145021.this.timeCurrentView != null) {
					if (Radio145021.this.blinkVisible) {
						Radio145021.this.timeCurrentView.setVisibility(TextView.VISIBLE);
					} else {
						Radio145021.this.timeCurrentView.setVisibility(TextView.INVISIBLE);
					}
					Radio145021.this.blinkVisible = !Radio145021.this.blinkVisible;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Without a service there is no position to show and nothing is reposted, so the
				// update loop ends.
				if (Radio145021.this.audioService == null) {
					return;
				}
				if (seekBar == null) {
					seekBar = (SeekBar) Radio145021.this.findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// A position of -1 means the service has none, shown as "0:00"; any other
					// value is formatted by TimeFormatter.
					final int position = Radio145021.this.audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						Radio145021.this.setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						Radio145021.this.setTimeText("0:00");
					}
					// Reposting only while playing ends the loop on pause or stop after at most
					// one more tick; the runnable is posted on the seek bar when it exists and on
					// the time text otherwise.
					if (Radio145021.this.audioService.isPlaying()) {
						seekBar.postDelayed(Radio145021.this.progressUpdater, 1000L);
					}
				} else {
					isTimeDisplayEnabled();
					final int position = Radio145021.this.audioService.getPosition();
					if (position != -1) {
						Radio145021.this.setTimeText(formatTime(position));
					} else {
						Radio145021.this.setTimeText("0:00");
					}
					if (Radio145021.this.audioService.isPlaying()) {
						timeCurrentView.postDelayed(Radio145021.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Delegates to the shared ActivityHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent classes come from the activity_000_classes string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145021_activity_title);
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
	 * audio_main supplies the music_controls stub, the recycler, the ad container and the time and
	 * title views looked up later.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio145021_activity_title);
		// The stub slot is filled with radio_controls; an inflated id of -1 (View.NO_ID) keeps the
		// inflated root's own id, and a failed inflate hides the slot.
		final ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already cached and wired only when the layout has
		// them, so a layout without a button is tolerated.
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The recycler is used without a null check, so audio_main must contain it; fixed size
		// tells RecyclerView item changes do not alter its own size.
		this.playlistView = this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.stationId == -1) {
			this.stationId = AppConfig.getStationId(this);
		}
		// The local flag is true if track info was showing or a fetch was pending, and it makes
		// loadPlaylist get a max age of 0 instead of 86400000.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState character for character,
			// including "LastBad7Html".
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.gettingTrackItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			// A restored title is reapplied at once so the controls show it before the service
			// reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play extra is read only on a fresh start; after recreation the bundle
			// exists and the intent is ignored, so rotation does not replay the track.
			if (bundle == null) {
				this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a first launch from the launcher gives true, while a relaunch from the
		// notification or a recreation gives false.
		this.autoPlayOnStart = (bundle == null && !fromNotification);
		// When no manager load is under way, an expandable playlist is requested from the manager
		// and arrives later via PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the playlist is
		// built here from the resource arrays and shown straight away.
		if (!Radio145021_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145021_track_types, R.array.Radio145021_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// Uses the same folder and playlistId (the class name) as expandPlaylist, so both
				// routes yield playlists with the same identity; the shuffle mode is read while
				// playlist is still unset.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio145021/radio_playlist_18";
				final Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio145021_track_files, R.array.Radio145021_track_titles, R.array.Radio145021_track_descriptions, R.array.Radio145021_track_types);
				withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				withTracks.shuffleMode = this.getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.playlistId = this.getClass().getName();
				this.playlist = withTracks.build();
				this.refreshPlaylistView();
			}
		} else {
			// A load already running from an earlier instance is not restarted; a fresh start
			// still works out whether a refresh action is needed, and an expansion in progress
			// shows the spinner.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145021_track_types, R.array.Radio145021_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio145021_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE; the rotation is read only if a default display is
		// returned.
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// Passing -1 makes applyToolbarColor derive the colour from the toolbar theme.
		this.applyToolbarColor(-1);
	}

	/**
	 * With -1 the colour comes from the toolbar theme's primary colour, and stays unchanged if the
	 * theme attribute does not resolve; any other value is used as given. The icons and texts in
	 * the controls are then tinted with it, each only if present in the layout.
	 */
	private void applyToolbarColor(final int newColor) {
		if (newColor == -1) {
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.color = newColor;
		}
		// resolvedColor starts as the chosen colour and is replaced by the theme's text colour for
		// it when the theme resolves.
		this.resolvedColor = this.color;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.resolvedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.color);
		}
		final ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.color);
		}
		final TextView trackTime = findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(this.color);
		}
		final ImageView stopImage = findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the controls background untouched; color is passed on, so a -1
	 * there also falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int color) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(color);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reads the playback mode, binds the audio service once, and registers the three local
	 * receivers; each step checks its own field first, so repeated onStart calls do not bind or
	 * register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlaybackMode(this);
		// bindPending guards against a second bindService while the first connection is still
		// pending; BIND_AUTO_CREATE creates the service if it is not running.
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			final Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
		// reach them; a non-null field means it is registered and onStop unregisters it.
		if (this.audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Refreshes the display when the service was already bound from an earlier start.
		this.updateNowPlaying();
	}

	/**
	 * For expandable playlists only: an EXPANDED status re-runs the expansion and stops there, a
	 * SAVED status reloads with a 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final CacheState status = Radio145021_PlaylistManager.getStatus(this);
			if (status == CacheState.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == CacheState.SAVED) {
				this.loadPlaylist(86400000L);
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
	 * Persists the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down everything onStart set up, in any order since each step checks its own field.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio145021_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// A connection is unbound once bindService was called for it, whether it completed, is
		// still pending or was lost; unbindService on a connection that was never bound throws
		// IllegalArgumentException. Resetting bindPending lets onStart bind again.
		if (this.serviceBound || this.bindPending) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Nulling these forces fresh lookups, and updateNowPlaying re-sets the title only when
		// trackTitleView is null.
		this.trackTitleView = null;
		this.seekBar = null;
		// Stopping the spinner also clears startProgressWhenReady, so a stale spinner request is
		// not replayed later.
		this.stopRefreshAnimation();
		this.stopBlinking();
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
	}

	/**
	 * Cancels a running info fetch before the activity goes, and drops the item and service
	 * references.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the state that onCreate reads back; the scroll offset is written only while the info
	 * dialog is showing, so otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.gettingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Sends the manager an empty expander-built playlist plus the resource ids from which it
	 * builds the tracks; setCurrentPlaylist runs before startService so the service finds the
	 * playlist in place. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		final Intent action = new Intent("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio145021_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145021/radio_playlist_18";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = this.getClass().getName();
		Radio145021_PlaylistManager.setCurrentPlaylist(expander.build());
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145021_track_files);
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145021_track_titles);
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145021_track_descriptions);
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145021_track_types);
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145021_playlist.json");
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(action);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * position, then tries auto-play. Returning early while playlist or service is null leaves the
	 * auto-play flags set so onServiceConnected can act on them later.
	 */
	private void refreshPlaylistView() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio145021));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		if (this.playlist == null) {
			return;
		}
		if (this.audioService == null) {
			return;
		}
		// Playback starts only when the service is stopped, or paused on another playlist; a
		// service already playing is never interrupted by auto-play.
		if (this.autoPlayTrack >= 0) {
			final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else {
			if (!this.autoPlayOnStart) {
				return;
			}
			final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.playTrack(0);
			}
		}
		this.autoPlayOnStart = false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventPrefix();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145021");
	}

	/**
	 * Selects the index in the shown playlist first, so the selection moves even when nothing can
	 * be played, then hands the playlist to the service and starts the play action with that
	 * index.
	 */
	private void playTrack(final int trackViewIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackViewIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		// Without an adapter or with no item at that index, nothing is sent to the service.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackViewIndex) : null) == null) {
			return;
		}
		if (this.audioService == null) {
			return;
		}
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 3;
		// Auto-start is turned off so the explicit play intent is what starts this track.
		this.audioService.setAutoStart(false);
		final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackViewIndex);
		this.startService(intent);
		// Clearing the title view makes the next updateNowPlaying re-read the now-playing text for
		// the new track.
		this.trackTitleView = null;
		// If the service is not bound, bind again with the same intent; otherwise refresh the
		// display at once.
		if (!this.serviceBound) {
			this.bindPending = true;
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.updateNowPlaying();
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Modes are stored by their enum name(), so renaming a RepeatMode
		// or ShuffleMode constant orphans saved values.
		return this.getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the shown playlist, then stores its name under
	 * REPEAT_MODE with commit, which writes synchronously; a null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences playerPreferences = this.getPlayerPreferences();
		if (playerPreferences != null) {
			final SharedPreferences.Editor edit = playerPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showStatusToast(message);
		}
	}

	/**
	 * Both the shown playlist and the service's playlist are updated, since they can be different
	 * objects; the name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final SharedPreferences playerPreferences = this.getPlayerPreferences();
		if (playerPreferences != null) {
			final SharedPreferences.Editor edit = playerPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showStatusToast(message);
		}
	}

	/**
	 * The shown playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The service is consulted only when no playlist is shown.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity class; with nothing saved, the list opens
		// at item 0.
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), and, when a
	 * playlist exists, its player state name and current index.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) {
			return;
		}
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				if (this.playlist != null) {
					edit.putString("playerState", this.playlist.playerState.name());
					edit.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Share is pinned to the action bar with show-as-action 2 (MenuItem.SHOW_AS_ACTION_ALWAYS) or
	 * removed; refresh is kept only when needRefreshAction is set, and a spinner requested earlier
	 * is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuAllowed) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for unknown ids, so super sees them; the repeat items also fall through
	 * to super when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		default:
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			break;
		// The shuffle items leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			getEventPrefix();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio145021");
			handled = true;
			break;
		// A text from an active service uses the now-playing text (unless it equals the no_track
		// string) plus the current item's URI for remote items; otherwise the shown playlist's
		// current track is described; with nothing found, the app name is used, e.g. "X" plus a
		// remote URI gives listening_to("X") followed by a space and the URI.
		case R.id.share:
			String shareText = "";
			if (this.audioService != null && this.audioService.isActive()) {
				final String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.describeTrack(this.playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.stationId));
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		// This entry always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * True only when the service holds this same playlist; the UI updates use it so playback of
	 * another playlist does not drive this screen.
	 */
	private boolean isCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The group id names the action and the item id carries the row position, which
	 * onContextItemSelected reads back; group 6 is track info, 1 to 3 the sound settings and 4
	 * share.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist == null) {
			return;
		}
		if (!this.playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone setting additionally needs a device with telephony.
		if (this.ringtoneAllowed && this.hasPhone()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationAllowed) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu, treating the item id as the playlist
	 * index; every handled group returns true even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean cacheChanged = false;
				switch (groupId) {
				// The three sound cases go straight to the storage permission step when system
				// settings are writable, otherwise first through the write-settings dialog; the
				// group number becomes the pending request code.
				case 1:
					if (this.ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.ensureWritePermission(1, itemId);
							break;
						}
						this.requestSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.ensureWritePermission(2, itemId);
							break;
						}
						this.requestSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.ensureWritePermission(3, itemId);
							break;
						}
						this.requestSettingsPermission(3, itemId);
					}
					break;
				// Sharing builds text from the item with describeTrack, falling back to the app
				// name when it comes back empty.
				case 4:
					if (this.shareAllowed) {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String shareText = this.describeTrack(item);
								if (shareText.length() == 0) {
									shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.stationId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				// Downloads the item and plays it afterwards: the play intent is wrapped in a
				// PendingIntent and handed to the cache service as the autoplay action, together
				// with a PendingIntent that reloads the saved playlist.
				case 11:
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes, so
							// the two are not merged with each other or with earlier ones.
							final int requestCode = RequestCodes.nextRequestCode();
							final Playlist currentPlaylist = this.playlist;
							final String title = item.title;
							final Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145021_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
							}
							final Intent loadIntent = Radio145021_PlaylistManager.loadIntent(this, "Radio145021_playlist.json");
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
							final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.enqueueDownload(item.uri, false, true, service);
								} else {
									final Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", service);
									this.startService(downloadIntent);
								}
								getEventPrefix();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio145021");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only, skipped for items that are not downloadable or are live streams.
				case 12:
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item.uri);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(itemId);
					getEventPrefix();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145021");
					break;
				// Pause and stop act only on the row that is the current track of the playlist the
				// service holds.
				case 16:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				// Resetting the cached size to 0 also stops playback first when the row is the
				// current track; the list is redrawn only if something changed.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
							this.audioService.stopPlayback();
							if (this.audioCacheService != null) {
								this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
							}
							cacheChanged = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
							cacheChanged = true;
						}
						if (cacheChanged) {
							final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or by starting it with a
				// DELETE intent when not bound.
				case 19:
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCache(item.uri);
							} else {
								final Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				// Records the item and shows the progress dialog; onPrepareDialog for id 3 starts
				// the actual fetch.
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.gettingTrackItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Stores the pending action, then either asks for storage permission (with a rationale dialog
	 * when Android suggests one) or, if already granted, sets the sound at once, mapping actions
	 * 1, 2, 3 to ringtone types 1, 2, 4. The permission answer arrives in
	 * onRequestPermissionsResult with the action number as request code.
	 */
	private void ensureWritePermission(final int pendingRequestCode, final int pendingItemId) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemId = pendingItemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Any answer other than the positive button drops the pending action.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Radio145021.this.pendingRequestCode = -1;
							Radio145021.this.pendingItemId = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio145021.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio145021.this.pendingRequestCode);
							return;
						default:
							Radio145021.this.pendingRequestCode = -1;
							Radio145021.this.pendingItemId = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio145021.this.pendingRequestCode = -1;
						Radio145021.this.pendingItemId = -1;
					}
				});
				return;
			}
			// The request code is the action number, which onRequestPermissionsResult switches on.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
		} else {
			switch (pendingRequestCode) {
			case 1:
				this.setAsRingtone(pendingItemId, 1);
				break;
			case 2:
				this.setAsRingtone(pendingItemId, 2);
				break;
			case 3:
				this.setAsRingtone(pendingItemId, 4);
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemId = -1;
		}
	}

	/**
	 * One listener serves both buttons, so it tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * grantResults can be empty when the request is interrupted, hence the length check; pending
	 * state is cleared after every result, including other request codes.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemId, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemId, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemId, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult continues from there.
	 */
	private void requestSettingsPermission(final int pendingRequestCode, final int pendingItemId) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemId = pendingItemId;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Radio145021.this.pendingRequestCode = -1;
					Radio145021.this.pendingItemId = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
					Radio145021.this.startActivityForResult(intent, 50);
					return;
				default:
					Radio145021.this.pendingRequestCode = -1;
					Radio145021.this.pendingItemId = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio145021.this.pendingRequestCode = -1;
				Radio145021.this.pendingItemId = -1;
			}
		});
	}

	/**
	 * Before API 23 the permission was granted at install time, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Called with the fetch result; clears the task fields, then on the handler closes the
	 * progress dialog, fills the dialog text and opens the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio145021.this.removeDialog(3);
					// Only the exact ShoutcastInfo.empty() instance counts as no data, since !=
					// compares references.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// A station titled "Station" with song "Tune" gives "Station", two
							// line separators, then "Tune".
							Radio145021.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							Radio145021.this.trackInfoTitle = item.title;
						}
						// One line each for online status, current and unique listeners, peak,
						// maximum and bitrate, joined with the platform line separator.
						Radio145021.this.trackInfoShoutcast = Radio145021.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio145021.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Radio145021.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Radio145021.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Radio145021.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Radio145021.this.trackInfoTitle = item.title;
						Radio145021.this.trackInfoShoutcast = "";
					}
					Radio145021.this.trackInfoArtist = "";
					Radio145021.this.trackInfoAlbum = "";
					Radio145021.this.trackInfoYear = "";
					Radio145021.this.trackInfoDescription = item.description;
					Radio145021.this.trackInfoScrollY = 0;
					Radio145021.this.showingTrackInfo = true;
					Radio145021.this.showDialog(2);
					Radio145021.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Id 2 builds the track info dialog and id 3 the fetch progress dialog; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					// Both closing paths clear showingTrackInfo so a saved state does not reopen
					// the dialog.
					Radio145021.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Radio145021.this.showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					// Cancelling only acts while a task exists; it drops the task and item and
					// removes the dialog so it is rebuilt fresh next time.
					if (Radio145021.this.trackInfoTask != null) {
						Radio145021.this.trackInfoTask.cancel(true);
						Radio145021.this.trackInfoTask = null;
						Radio145021.this.gettingTrackItem = null;
						Radio145021.this.removeDialog(3);
					}
				}
			});
			break;
		}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, so dialog 2 is refilled from the fields each time and dialog 3
	 * starts a new fetch each time.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!this.showingTrackInfo) {
				return;
			}
			if (this.trackInfoView == null) {
				return;
			}
			// An empty or missing title shows the track_has_no_title string.
			final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					textView.setText(this.trackInfoTitle);
				} else {
					textView.setText(this.getString(R.string.track_has_no_title));
				}
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown together only when its text is
			// non-empty, and hidden together otherwise.
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
					// The scroll is restored after layout via post, since scrolling before the
					// text is laid out would have no effect.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio145021.this.trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem item = this.gettingTrackItem;
			if (item != null) {
				// A live stream whose URI is not lastBadHtml gets a metadata fetch; one matching
				// lastBadHtml goes straight to showTrackInfo with empty info.
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.gettingTrackItem = item;
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Radio145021$15(this, item));
						this.trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.gettingTrackItem = item;
				final TrackInfoListener callback = new Radio145021$16(this, item);
				// Assets are opened relative to the playlist folder: folder
				// "Radio145021/radio_playlist_18" and URI "a.mp3" give
				// "Radio145021/radio_playlist_18/a.mp3"; an empty or null folder uses the URI
				// alone.
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					this.trackInfoTask = assetInfoTask;
					try {
						final String uri = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						final String string = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.gettingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio145021.this.removeDialog(3);
									Toast.makeText(Radio145021.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is probed by StreamInfoTask.
				final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				this.trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, the progress dialog is closed and an error toast is shown.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio145021.this.removeDialog(3);
						Toast.makeText(Radio145021.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Request 50 comes back from the write-settings screen; the result code is not used, and
	 * canWriteSettings is tested again instead. Success continues with the storage step for the
	 * pending action, failure drops it.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
					this.ensureWritePermission(this.pendingRequestCode, this.pendingItemId);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhone() {
		// "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as a phone, and
		// PHONE_TYPE_NONE marks a device without telephony.
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * index is a playlist index and ringtoneType a RingtoneManager type (1, 2 or 4). The checks run in order:
	 * external storage, playlist, valid index, not a live stream, then telephony for ringtones
	 * only; each failure shows a toast.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		// Environment reports "mounted" (Environment.MEDIA_MOUNTED) only when external storage is
		// available for writing.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (this.playlist.isValidIndex(index)) {
			item = this.playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type (1) needs telephony; notification and alarm sounds are allowed
		// without it.
		if (!this.hasPhone() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		this.startService(intent);
	}

	/**
	 * Throws IllegalArgumentException for types other than 1, 2 and 4; the callers in this class
	 * pass only those.
	 */
	private String getRingtoneTypeName(final int type) {
		String name = null;
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case 1:
			name = this.getString(R.string.ringtone);
			break;
		case 2:
			name = this.getString(R.string.notification_sound);
			break;
		case 4:
			name = this.getString(R.string.alarm_sound);
			break;
		}
		return name;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text for a track. Title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)", followed by the URI if it is shareable. With no title the URI alone is
	 * used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String trackTitle = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Without an artist, album "B" and year "1999" give "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
				text = trackTitle;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
	}

	/**
	 * Dispatches the control buttons by view id; play, pause and stop need the service, while
	 * previous and next fall back to moving the shown playlist.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			}
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// The play intent uses the playlist's current index, or 0 when no playlist is shown.
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			this.startService(intent);
			getEventPrefix();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio145021");
		} else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves the track; otherwise only the local
			// selection moves and the list is redrawn.
			if (this.isCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Replaces the refresh icon with an indeterminate progress view; before the menu exists it
	 * only records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any pending spinner request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Only runs when the service holds this playlist. The title is set only when trackTitleView is
	 * null, which playTrack and onStop arrange, and the progress loop is restarted while playing.
	 */
	void updateNowPlaying() {
		if (this.audioService == null) {
			return;
		}
		if (!this.isCurrentPlaylist()) {
			return;
		}
		if (this.audioService.isActive()) {
			if (this.trackTitleView == null) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			final int position = this.audioService.getPosition();
			if (position != -1) {
				this.setTimeText(TimeFormatter.format(position));
			} else {
				this.setTimeText("0:00");
			}
			if (this.audioService.isPlaying() && this.timeCurrentView != null) {
				// Removing first keeps a single pending updater, so repeated calls do not speed up
				// the ticks.
				this.timeCurrentView.removeCallbacks(this.progressUpdater);
				this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
			}
		} else {
			this.setTimeText("0:00");
		}
		this.updatePlayButtons(this.audioService.isPlaying());
	}

	/**
	 * maxAgeMillis is the maximum age in milliseconds passed to the playlist manager; onCreate and onRestart
	 * pass 86400000 (24 hours).
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// The result comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
		// PlaylistManagerReceiver.
		final Intent action = new Intent("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.action.LOAD", null, this, Radio145021_PlaylistManager.class);
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145021_playlist.json");
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(action);
	}

	private void savePlaylist() {
		final Intent action = new Intent("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.action.SAVE", null, this, Radio145021_PlaylistManager.class);
		action.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145021_playlist.json");
		// The playlist is placed with the manager before the SAVE intent is sent, so the service
		// saves this instance.
		Radio145021_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(action);
	}

	/**
	 * Pause is shown only while playing this playlist, and play and pause are never visible
	 * together.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean showPause = playing && this.isCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showStatusToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(text);
				this.statusToast.show();
			}
		}
	}

	/**
	 * The time view is cached after the first lookup; without one the text is dropped.
	 */
	private void setTimeText(final String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is absent, so it is still saved and restored.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty file name; the path comes from the service.
	 */
	private boolean cachedFileExists(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Leaves the time text visible, since a blink tick may have hidden it.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && this.timeCurrentView != null) {
			this.blinkHelper.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	private void startBlinking() {
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	private static String formatTime(final int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Loaded and expanded playlists always get repeat mode OFF through this.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// Hands the playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service's playlist matches the shown one, only the player state is copied;
		// otherwise the service must hold the same playlist as newPlaylist, or nothing is handed
		// over.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise that item is looked up in the new playlist, first as an item
					// and then by URI, and an invalid result is not applied.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			// A service that had no playlist receives the new one directly.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	static {
		// Runs once when the class loads, before any instance uses parentChecker.
		Radio145021.initialized = true;
		Radio145021.parentChecker = new MivorioActivity.ActivityHelper();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results to the activity: a loaded or expanded playlist
	 * replaces the shown one, and a load failure falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNow is read before the field is replaced; getShuffleMode also runs before
				// the replacement, so the old playlist's shuffle mode carries over.
				final boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio145021_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new playlist is handed to the service, shown (which may auto-play) and
					// then saved back through the manager.
					Radio145021.this.syncServicePlaylist(Radio145021.this.playlist);
					Radio145021.this.refreshPlaylistView();
					Radio145021.this.savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updateNowPlaying();
					if (Radio145021.this.audioService != null && Radio145021.this.isCurrentPlaylist() && Radio145021.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Radio145021.this.startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			if ("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is built again from the resource arrays.
				Radio145021.this.expandPlaylist();
				return;
			}
			if ("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As with a loaded playlist, the flag must be read before the field is replaced,
				// since isSamePlaylist afterwards would compare against the new list.
				final boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio145021_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Radio145021.this.syncServicePlaylist(Radio145021.this.playlist);
					Radio145021.this.refreshPlaylistView();
					// No save is sent here because expandPlaylist asked the manager to save after
					// expanding.
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				Radio145021.this.stopRefreshAnimation();
				return;
			}
			// Only the ERROR broadcast carries a STATUS extra here, and CacheState.valueOf
			// throws IllegalArgumentException for a name it does not know. ERROR_EXPANDING is the
			// one failure with a running spinner to stop.
			if (!"com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (CacheState.valueOf(stringExtra)) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						Radio145021.this.stopRefreshAnimation();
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
		public void onReceive(final Context context, final Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * Mirrors the service's broadcasts on the controls, ignoring all of them unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Radio145021.this.isCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws for a missing or unknown state name, so the service
				// must always send a valid STATE extra.
				switch (AudioService.PlayerState.valueOf(stringExtra)) {
				case Preparing:
					if (audioService != null) {
						Radio145021.this.setTrackTitle(audioService.getNowPlayingText());
					}
					Radio145021.this.updatePlayButtons(true);
					Radio145021.this.stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					Radio145021.this.setTimeText("0:00");
					break;
				// On stop, progress resets and a real title is blanked, while the no_track text is
				// left in place.
				case Stopped:
					Radio145021.this.resetProgress();
					Radio145021.this.updatePlayButtons(false);
					Radio145021.this.stopBlinking();
					if (statusText != null && !statusText.equals(Radio145021.this.getString(R.string.no_track))) {
						Radio145021.this.setTrackTitle("");
					}
					break;
				case Playing:
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					Radio145021.this.updateNowPlaying();
					Radio145021.this.updatePlayButtons(true);
					Radio145021.this.stopBlinking();
					break;
				case Paused:
					Radio145021.this.updatePlayButtons(false);
					Radio145021.this.startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so their per-row state follows the
				// player.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A missing SEEK_POSITION reads as 0, shown as 0:00 on both the seek bar and the time
			// text.
			if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					Radio145021.this.setTimeText(formatTime(seekPosition));
					return;
				}
				isTimeDisplayEnabled();
				final int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
				Radio145021.this.setTimeText(formatTime(seekPosition));
				return;
			}
			if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty one arriving while the
				// player is stopped is blanked unless the title already reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && Radio145021.this.statusText != null && !Radio145021.this.statusText.equals(Radio145021.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Radio145021.this.getString(R.string.no_track);
				}
				Radio145021.this.setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no action here; an ERROR shows its message in place of the
			// title.
			if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio145021.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheStatusTask extends AsyncTask<Object, Boolean, Boolean> {
		/**
		 * Must be set before execute, since doInBackground and onPostExecute dereference it.
		 */
		Radio145021 activity;

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Boolean changed) {
			if (!this.isCancelled() && changed && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks every playlist item, stopping early on cancel, and corrects cache flags and states
		 * against the files and the player; returns whether any state changed.
		 */
		@Override
		protected final Boolean doInBackground(final Object... array) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// With file verification off, every cached flag is cleared: for example, a cached
				// item fails the exists test whatever its file, so its flag is set to false.
				final boolean verifyFiles = CacheSettings.isCacheEnabled();
				final boolean retryQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							// The playing item is compared against AudioItem.empty() when the
							// service holds another playlist, so no row counts as playing.
							final boolean isPlayingItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(verifyFiles && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (verifyFiles && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are retried only when auto-download is on; PLAYING
								// or STREAMING marks on rows other than the current one are reset
								// to STOPPED.
								if (retryQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row is then marked STREAMING, PLAYING or PAUSED from the
							// player; a stopped player leaves it as it is.
							if (isCurrent && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, with the same flag and NONE
					// rules as above.
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (verifyFiles && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (verifyFiles && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
