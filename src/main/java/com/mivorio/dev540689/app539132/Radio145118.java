/*
 * Shows a station's track list in a RecyclerView and drives playback by sending action intents to
 * a bound AudioService. The service reports back through local broadcasts, which update the title,
 * time, seek bar and play/pause buttons. The list comes either straight from resource arrays or,
 * when expandable, from Radio145118_PlaylistManager. That manager receives load, expand and save
 * requests as service intents, exchanges the Playlist through its static current-playlist slot and
 * answers with broadcasts. onStart binds the service and registers the receivers, and onStop
 * undoes both; audioService stays null until the first connection. Context-menu selections fetch
 * track info into dialogs, manage cached downloads, share text and set sounds through
 * SetRingtoneService after storage and write-settings permissions.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps and long-presses arrive in onItemClick and
 * onCreateContextMenu with the row index.
 */
public class Radio145118 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Sent with the expand request as its SAVE_AFTER_EXPANDING extra.
	 */
	protected static final boolean PLAYLIST_SAVE_ENABLED = true;
	protected static final Playlist.LoadMode PLAYLIST_LOAD_MODE = Playlist.LoadMode.AUTOMATIC;
	protected static final Playlist.ShuffleMode PLAYLIST_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
	protected static final Playlist.RepeatMode PLAYLIST_REPEAT_MODE = Playlist.RepeatMode.OFF;
	/**
	 * 86,400,000 ms is 24 hours; used as the maximum age of a saved playlist when loading in
	 * onCreate and onRestart.
	 */
	protected static final long PLAYLIST_EXPIRATION_MS = 86400000;
	/**
	 * Asset sub-folder for local tracks. It becomes the builder's folder, and onPrepareDialog
	 * prefixes it, so an item uri "a.mp3" is opened as "Radio145118/radio_playlist_33/a.mp3".
	 */
	protected static final String PLAYLIST_FOLDER = "Radio145118/radio_playlist_33";
	protected static final String PLAYLIST_FILENAME = "Radio145118_playlist.json";
	/**
	 * The four array resources describe the tracks and travel together: to addTracks in onCreate
	 * and as four extras in expandPlaylist.
	 */
	protected static final int FILES_RES_ID = R.array.Radio145118_track_files;
	protected static final int TITLES_RES_ID = R.array.Radio145118_track_titles;
	protected static final int DESCRIPTIONS_RES_ID = R.array.Radio145118_track_descriptions;
	protected static final int TRACK_TYPES_RES_ID = R.array.Radio145118_track_types;

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Last text given to setTrackTitle. It is saved as "StatusText" so a recreated screen shows it
	 * again, and the broadcast receiver compares it with the no_track string.
	 */
	private String statusText;

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy. It is null before the
	 * first connection, so callers test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection. When it is null, several context-menu actions start
	 * AudioCacheService with intents instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved and restored across recreation and applied
	 * after the description text is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while dialog 3 is up. It is saved as
	 * "GettingTrackInfo" so onCreate can tell that a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri for which metadata is not fetched: hasNewHtml compares against it, and onPrepareDialog
	 * then reports empty info directly. volatile makes writes to it visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the manager must build the playlist. It drives loading in onCreate and onRestart
	 * and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0 once both the playlist and the service are ready. It is
	 * set true only for a fresh launch that was not opened from a notification.
	 */
	private boolean autoStartPending;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, kept while refreshNeeded is set. It is null when the menu lacks that
	 * item, which makes startRefreshAnimation defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner requested before the menu existed; onCreateOptionsMenu starts it.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Set by onTrackInfoReady and cleared by the dialog's OK and cancel. It decides whether
	 * onSaveInstanceState records the scroll offset and whether onPrepareDialog fills dialog 2.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter. It is replaced by the manager's playlist on load or expand,
	 * or by the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private MetadataLoader connectionTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate reads it from AppConfig; used for the station name in share text.
	 */
	int stationId = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and track index, held across permission
	 * prompts; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts, replaced by the theme or swatch color in
	 * applyToolbarColors.
	 */
	private int primaryColorValue = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Background of the controls bar, taken from the toolbar swatch.
	 */
	private int controlsBackgroundColor;
	/**
	 * bound is set on connection, and binding marks a bindService call in flight; onStop unbinds
	 * when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These three gate the ringtone, notification and alarm entries in the context menu and their
	 * handlers.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * sharePending gates the per-track share entry; shareEnabled keeps or removes the toolbar
	 * share action.
	 */
	private boolean sharePending = true;
	private boolean shareEnabled = true;
	/**
	 * Next visibility for the blinking time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during activity construction, so its posts run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none. It is consumed once, by
	 * refreshAdapter or by onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Resource array of class names handed to MivorioActivity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145118_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Empty body with no super call, so the superclass handling of the user leaving the screen is
	 * skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same in-process broadcast manager registers the receivers in onStart and unregisters
		// them in onStop.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145118_activity_title);

		// The control bar is inflated from its stub before the buttons are looked up, so
		// findViewById can reach the views inside it.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own root id instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button registers this activity as its click listener; onClick tells them apart by
		// view id.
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
		// setHasFixedSize lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId is -1 on a new instance, so AppConfig is queried once per creation.
		if (stationId == -1) {
			stationId = AppConfig.getStationId(this);
		}
		boolean loadingPlaylist = false;
		boolean manageShoutcastExplicit = false;
		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html" and "GettingTrackInfo".
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track-info fetch was running when the activity was destroyed.
			if (this.trackInfoItem != null) {
				manageShoutcastExplicit = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back in the title view before the service reconnects.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// Example: a rotation while the info dialog is open gives loadingPlaylist true, which
			// lowers the load's max age to 0 below.
			loadingPlaylist = this.showingTrackInfo || manageShoutcastExplicit;
		}
		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The extra is honoured only on a fresh launch. After recreation autoPlayTrack keeps
			// its -1 default, so the track is not started again.
			if (savedInstanceState == null) {
				this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from the notification has fromNotification true, so autoStartPending
		// is false and the running playback is left as it is.
		this.autoStartPending = savedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent.
		if (!Radio145118_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145118_track_types, R.array.Radio145118_track_files);
			if (this.playlistExpandable) {
				// An expandable list gets the refresh action in the options menu.
				this.refreshNeeded = true;
				long maxAge = PLAYLIST_EXPIRATION_MS;
				// A cached playlist of any age will do while track info is being shown
				if (loadingPlaylist) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built synchronously from the resource arrays and shown
				// at once, with no manager round trip.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = PLAYLIST_FOLDER;
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
				resourceBuilder.loadMode = PLAYLIST_LOAD_MODE;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = PLAYLIST_REPEAT_MODE;
				resourceBuilder.playlistId = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation these flags came from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145118_track_types, R.array.Radio145118_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			// startRefreshAnimation only records the request if the menu does not exist yet.
			if (Radio145118_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// STREAM_MUSIC makes the hardware volume keys control media volume on this
		// screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to read the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	// -1 means: take the color from the toolbar theme
	private void applyToolbarColors(int swatchColor) {
		// A swatch of opaque white equals -1 as an int (0xFFFFFFFF), so it also takes this theme
		// branch.
		if (swatchColor == -1) {
			int primaryAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (primaryAttr != 0) {
				this.primaryColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryAttr));
			}
		} else {
			this.primaryColorValue = swatchColor;
		}
		// The secondary color starts as the primary. It is replaced by ThemeUtils.getTextColor for
		// that primary color when the theme attribute is set.
		this.secondaryColor = this.primaryColorValue;
		int accentAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentAttr != 0) {
			this.secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentAttr), this.primaryColorValue);
		}
		// SRC_IN keeps each icon's shape, its alpha, and paints it in the primary color.
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView statusText = findViewById(R.id.track_title);
		if (statusText != null) {
			statusText.setTextColor(this.primaryColorValue);
		}
		TextView trackTime = findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(this.primaryColorValue);
		}
		ImageView closeIcon = findViewById(R.id.stop);
		if (closeIcon != null) {
			closeIcon.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// -1 leaves the controls background unchanged. The title color is passed on as the tint,
		// where -1 again means the theme color.
		if (backgroundColor != -1) {
			this.controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playback mode is re-read on each start, so a change made elsewhere applies when the
		// user returns.
		this.playerType = PodcastPreferences.getPlaybackMode(this);
		// audioServiceBinding stops a second bindService while a connection is still pending. Flag
		if (!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			// The START action with PLAYER_TYPE 3 and BIND_AUTO_CREATE creates the service if
			// needed; the connection answers in audioConnection.
			final Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start. onStop unregisters and nulls it,
		// so the next onStart registers a fresh one.
		if (this.audioServiceReceiver == null) {
			// Playback state, now-playing text, position, track change and error broadcasts from
			// AudioService.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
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
			// Load, not-loaded, save, expand and error results from the playlist manager.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Before the first connection audioService is null and this does nothing; audioConnection
		// calls it again once the service is bound.
		updatePlaybackUi();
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
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list depends on the manager's state. EXPANDED rebuilds through
		// expandPlaylist, SAVED reloads with the 24-hour limit, and other states leave the list as
		// it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final CacheState status = Radio145118_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				loadPlaylist(PLAYLIST_EXPIRATION_MS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position and the current track each time the screen loses focus.
		savePlaybackState();
		// Cleared on pause. onRetainCustomNonConfigurationInstance sets it again when the activity
		// is being recreated for a configuration change.
		this.configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager reports that it is saving or expanding.
		if (this.playlistExpandable && !Radio145118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			// cancel(true) lets the loop in doInBackground stop at its next isCancelled check, and
			// AsyncTask then calls onCancelled instead of onPostExecute.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A pending bind has already registered the connection, so it is unbound too; both flags
		// are reset for the next onStart.
		if (this.audioServiceBound || this.audioServiceBinding) {
			unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Nulling the cached views makes setTrackTitle look them up again and makes
		// updatePlaybackUi rewrite the title on its next run.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
		if (this.currentTimeView != null) {
			// Stops the once-a-second progress chain posted on the time view.
			this.currentTimeView.removeCallbacks(progressUpdater);
		}
		// Stops the paused-state blink.
		blinkHandler.stop();
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled and dropped before super.onDestroy.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is running; onCreate uses its presence to detect
		// that.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is shown.
		// Otherwise no offset is written, and onCreate reads 0.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a rebuild through the manager. A builder with the folder and modes but no tracks is
	 * published with setCurrentPlaylist, and the resource ids go as extras. The result comes back
	 * as PLAYLIST_EXPANDED, where getCurrentPlaylist supplies the new list.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145118_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_FOLDER;
		builder.loadMode = PLAYLIST_LOAD_MODE;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = PLAYLIST_REPEAT_MODE;
		builder.playlistId = this.getClass().getName();
		Radio145118_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", PLAYLIST_SAVE_ENABLED);
		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list and restores the saved scroll position. It then performs the
	 * pending one-shot auto-play if the service is connected.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls swap the playlist into the existing one.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145118));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			// Without the service the flags stay set, and onServiceConnected applies them later.
			if (audioService == null) {
				return;
			}
			if (this.autoPlayTrack >= 0) {
				final Playlist loadedPlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(loadedPlaylist);
				// Operator precedence makes this !isActive() || (isPaused() && !isSame). A service
				// paused on this same playlist is left alone rather than restarted.
				boolean shouldPlay = !audioService.isActive() || audioService.isPaused() && !isSame;
				// Example: a service playing another list (active, not paused) gives false ||
				// false, so nothing restarts. A service paused on another playlist gives true, so
				// the requested track plays.
				if (shouldPlay) {
					playTrack(this.autoPlayTrack);
				}
				// Reset whether or not the track played, so the request is used once.
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoStartPending) {
					return;
				}
				final Playlist loadedPlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(loadedPlaylist);
				boolean shouldPlay = !audioService.isActive() || audioService.isPaused() && !isSame;
				if (shouldPlay) {
					playTrack(0);
				}
			}
			// Cleared after either path once the service has been reached.
			this.autoStartPending = false;
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indices, such as -1 for a row with no position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		Analytics.logEvent("Radio", "Play", "Radio145118");
	}

	/**
	 * Moves the playlist to index. If the adapter has an item there and the service is connected,
	 * it hands the playlist to the service and starts the play action for that index.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; with no adapter or no item, only the playlist index
		// moves.
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
			// track.
			this.trackTitleView = null;
			// If the bind is not complete, the same intent is used to bind and onServiceConnected
			// refreshes the UI; otherwise the UI is updated now.
			if (!this.audioServiceBound) {
				this.audioServiceBinding = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * This shared file holds REPEAT_MODE and PLAYLIST_MODE. The per-activity getPreferences file
	 * holds the list position and track.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to this playlist, then persists its name with commit,
	 * which writes synchronously. The message is shown when it is non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service's playlist may be a different object from this one, so both receive the mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		final Playlist playlistRef;
		if (audioService != null) {
			playlistRef = audioService.getPlaylist();
		} else {
			playlistRef = null;
		}
		if (playlistRef != null) {
			playlistRef.shuffleMode = mode;
		}
		final SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// The playlist's mode, else the service's, else the configured mode
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = PLAYLIST_SHUFFLE_MODE;
				}
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		// getPreferences(MODE_PRIVATE) is this activity's private file and is separate from the shared player
		// preferences file. "listIndex" is written by savePlaybackState and read back here.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Default 0 scrolls to the top when nothing was saved.
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, the player state name and the current track index into
	 * this activity's preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
		// example with an empty list, and that is stored as 0.
		if (index == -1) {
			index = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled, the share action goes in the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (this.shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when refreshNeeded is set, and a spinner requested earlier
		// starts here.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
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
		// Cases that set handled return true. The shuffle cases leave it false, so those items
		// also reach super.onOptionsItemSelected.
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				Analytics.logEvent("Radio", "Refresh", "Radio145118");
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat choices need a playlist; without one, the item is passed to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Share text comes from the active service's now-playing text, unless it equals
			// no_track, plus the item uri for remote items. Otherwise it comes from the playlist's
			// current item. As a last resort it names the station's app.
			case R.id.share: {
				String trackDetails = "";
				if (audioService != null && audioService.isActive()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						final String noTrackText = getString(R.string.no_track);
						if (!nowPlaying.equals(noTrackText)) {
							trackDetails = getString(R.string.listening_to, nowPlaying);
						}
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						// Example: now playing "Song A" with a remote item gives
						// listening_to("Song A"), a space, then the uri.
						if (trackDetails.length() > 0) {
							trackDetails += " ";
						}
						trackDetails += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem currentItem = playlist.getCurrentItem();
						trackDetails = buildListeningText(currentItem);
					}
				}
				if (trackDetails.length() == 0) {
					trackDetails = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", trackDetails);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				// Sends the service's stop action. Without a service the item is still reported as
				// handled.
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service is connected and holds the same playlist as this screen. Broadcasts
	 * and controls use it to decide whether the service state applies here.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, final int index) {
		// Each entry uses the row index as its item id, so onContextItemSelected reads the track
		// back from getItemId; the group id selects the action.
		if (playlist != null) {
			if (!playlist.isValidIndex(index)) {
				return;
			}
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info for this row.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, as reported by hasPhoneService.
			if (this.ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.sharePending) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = null;
		// The item id is the track index set in onCreateContextMenu; -1 marks an item that does
		// not carry one.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Download, then play. A play intent for AudioService carries the index, player type,
			// playlist id, manager prefix, title and a pending load intent for PLAYLIST_FILENAME.
			// It is wrapped in a PendingIntent and given to the cache.
			case 11: {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					// Only downloadable items that are not live streams are fetched.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.
						final int nextCode = RequestCodes.nextRequestCode();
						final Playlist snapshot = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
						if (snapshot != null) {
							final String playlistId = snapshot.id;
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlistId);
						}
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145118_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
						}
						final Intent loadIntent = Radio145118_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						final PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);
						final PendingIntent pendingIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound, the download is queued directly.
							// Otherwise AudioCacheService gets a DOWNLOAD intent with AUTOPLAY and
							// the same pending play intent.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							Analytics.logEvent("Radio", "Play", "Radio145118");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download without autoplay, using the same choice between a direct call and an
			// intent.
			case 12: {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service.
			case 13: {
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row and log the event.
			case 14: {
				playTrack(index);
				Analytics.logEvent("Radio", "Play", "Radio145118");
				break;
			}
			case 15: {
				playTrack(index);
				Analytics.logEvent("Radio", "Play", "Radio145118");
				break;
			}
			// Pause and stop act only when this playlist is the one loaded in the service and the
			// index is valid.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Resets the cached size of the row's uri to 0. If the row belongs to the service's
			// playlist, playback is stopped first. The list is redrawn when anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					final boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index);
					boolean updated = false;
					if (isActiveItem) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setSize(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setSize(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, either directly or through a DELETE intent.
			case 19: {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Groups 1 to 3 set a sound when the matching flag is on. With write-settings access
			// startSetRingtone runs now; otherwise requestWriteSettingsPermission asks first.
			case 1: {
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						startSetRingtone(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						startSetRingtone(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						startSetRingtone(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: {
				if (this.sharePending) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						final AudioItem shareItem = this.playlist.getItem(index);
						if (shareItem != null) {
							// An item with neither title nor uri yields "", which is replaced by
							// listening_to with the station name.
							String text = buildListeningText(shareItem);
							if (text.length() == 0) {
								final String stationName = AppConfig.getAppName(this, this.stationId);
								text = getString(R.string.listening_to, stationName);
							}
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", text);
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
			}
			// Keeps the item for onPrepareDialog, which starts the fetch when dialog 3 is shown.
			case 6: {
				if (this.playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						this.trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Each handled group consumes the selection.
		return true;
	}

	/**
	 * Records the request, then either sets the sound at once or asks for storage permission. The
	 * ringtone type (1 to 3) is the request code that onRequestPermissionsResult switches on.
	 */
	private void startSetRingtone(int ringtoneType, int index) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = index;
		// With the permission already held, the
		// sound is set at once and the pending values are cleared.
		boolean hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			// When a rationale should be shown, the explanation dialog comes first, and its OK
			// button makes the actual request.
			if (shouldShowRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Any button other than BUTTON_POSITIVE, or a
							// cancel, drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio145118.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio145118.this.pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Radio145118.this.pendingRingtoneType = -1;
								Radio145118.this.pendingTrackIndex = -1;
								break;
							default:
								Radio145118.this.pendingRingtoneType = -1;
								Radio145118.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio145118.this.pendingRingtoneType = -1;
						Radio145118.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			// The alarm entry, 3, maps to sound type 4, the value getRingtoneTypeName names
			// alarm_sound; 1 and 2 pass through unchanged.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(index, 1);
					break;
				case 2:
					setAsRingtone(index, 2);
					break;
				case 3:
					setAsRingtone(index, 4);
					break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a cancel goes
	 * to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The grant is applied to pendingTrackIndex, which startSetRingtone stored before
			// asking. grantResults can be empty when the request is interrupted, so the length is
			// checked before index 0 is read.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared in every case, including a denial and codes this screen does
		// not handle.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then explains it. On OK it opens the system write-settings screen with
	 * request code 50, which onActivityResult checks.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The "package:" uri selects this app's entry on that settings screen.
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
						Radio145118.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Radio145118.this.pendingRingtoneType = -1;
						Radio145118.this.pendingTrackIndex = -1;
						break;
					default:
						Radio145118.this.pendingRingtoneType = -1;
						Radio145118.this.pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio145118.this.pendingRingtoneType = -1;
					Radio145118.this.pendingTrackIndex = -1;
				}
			});
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; older versions have no runtime check, so
		// true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Clears the running task and item first. Then, on the main thread, it closes the progress
	 * dialog, builds the title and server text, resets the other fields and shows dialog 2.
	 */
	void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio145118.this.removeDialog(3);
					// == compares with the object empty() returns. onPrepareDialog passes empty()
					// for a uri equal to lastBadHtml, which lands here with the bare item title.
					if (info == null || info == ShoutcastInfo.empty()) {
						Radio145118.this.trackInfoTitle = item.title;
						Radio145118.this.trackInfoShoutcast = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");
						// Example: item title "Station" and song "Song" give "Station", two line
						// separators, then "Song".
						if (info.getSongTitle().length() > 0) {
							Radio145118.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							Radio145118.this.trackInfoTitle = item.title;
						}
						// Five lines: online or offline from status, where non-zero is online;
						// current and unique listeners; peak; maximum; and bitrate.
						Radio145118.this.trackInfoShoutcast = (new StringBuilder())
							.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(info.peakListeners)})).append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(info.maxListeners)})).append(lineSeparator)
							.append(getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(info.bitrate)})).toString();
					}
					Radio145118.this.trackInfoArtist = "";
					Radio145118.this.trackInfoAlbum = "";
					Radio145118.this.trackInfoYear = "";
					Radio145118.this.trackInfoDescription = item.description;
					// The new dialog starts scrolled to the top.
					Radio145118.this.trackInfoScrollY = 0;
					Radio145118.this.showingTrackInfo = true;
					Radio145118.this.showDialog(2);
					Radio145118.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null uri passes.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: onCreateDialog builds a dialog once per id until removeDialog, and
	 * onPrepareDialog runs before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both end the showing state, so a later rotation records no
						// scroll offset.
						Radio145118.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio145118.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// When a task is running, cancelling the progress dialog cancels the fetch and
				// removes the dialog, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio145118.this.trackInfoTask != null) {
							Radio145118.this.trackInfoTask.cancel(true);
							Radio145118.this.trackInfoTask = null;
							Radio145118.this.trackInfoItem = null;
							Radio145118.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 3 starts the fetch; dialog 2 is filled from the stored fields.
		if (id != 2) {
			if (id == 3) {
				if (this.trackInfoItem != null) {
					final AudioItem item = this.trackInfoItem;
					// Live streams get server metadata, unless their uri equals lastBadHtml, in
					// which case empty info is reported directly.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							this.trackInfoItem = item;
							final MetadataListener listener = new MetadataListener(this, item);
							final MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							this.trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							onTrackInfoReady(item, ShoutcastInfo.empty());
						}
					} else {
						this.trackInfoItem = item;
						final StreamListener streamListener = new StreamListener(this, item);
						// Assets are opened from the packaged files; other uris go to
						// StreamInfoTask.
						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(streamListener);
							this.trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								// Example: uri "a.mp3" with folder "Radio145118/radio_playlist_33"
								// opens "Radio145118/radio_playlist_33/a.mp3"; an empty folder
								// leaves the uri unchanged.
								final String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								final AssetFileDescriptor assetFd = getAssets().openFd(uri);
								assetTask.execute(assetFd);
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								this.trackInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new TrackInfoFallback(this, item));
								}
							}
						} else {
							final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							this.trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				} else if (this.handler != null) {
					// Without an item there is nothing to fetch, so NoItemRunnable is posted.
					this.handler.post(new NoItemRunnable(this));
				}
			}
		} else if (this.showingTrackInfo && this.trackInfoView != null) {
			// For each section, the heading, divider and text are shown together when its field is
			// non-empty and hidden together otherwise.
			final TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title falls back to track_has_no_title.
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleText.setText(this.trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
					// The scroll is posted so it runs after the new text is laid out; it applies
					// only when a description is shown.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio145118.this.trackInfoScrollY);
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
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, the stored request is retried if access was
		// granted, and dropped otherwise.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					startSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Devices without telephony cannot use ringtones; an unknown device is assumed to have it
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ignores everything unless this screen's playlist is the one in the service. It then mirrors
	 * the service's state, position, text and errors in the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlayerState name.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Playing shows the pause button and stops any blinking, leaving the time
					// visible.
					case Playing: {
						updatePlaybackUi();
						updateControlButtons(true);
						if (blinkHandler != null) {
							final View currentTimeView = Radio145118.this.currentTimeView;
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					// Stopped resets the seek bar and time, and blanks the title unless it shows
					// no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlButtons(false);
						if (blinkHandler != null) {
							final View currentTimeView = Radio145118.this.currentTimeView;
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the service's now-playing text and resets the progress.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinkHandler != null) {
							final View currentTimeView = Radio145118.this.currentTimeView;
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Paused shows the play button and starts the blinking time.
					case Paused: {
						updateControlButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					}
					default:
						break;
				}
				// Row states depend on playback, so the list is redrawn after each state change.
				final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra drives the seek bar, when present, and the time text.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					final String formattedTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(formattedTime);
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					final String formattedTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(formattedTime);
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatusText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// Example: while stopped with title "Song A", a new text "Song B" is replaced by
				// "", so the stopped title stays blank. An empty text becomes no_track.
				if (newStatusText == null || newStatusText.length() == 0) {
					newStatusText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null) {
						final String noTrackText = getString(R.string.no_track);
						if (!statusText.equals(noTrackText)) {
							newStatusText = "";
						}
					}
				}
				setTrackTitle(newStatusText);
			} else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				// The error message replaces the title.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes the service object from the binder, refreshes the controls, and reconciles the
	 * playlists before any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// ServiceBinder carries a reference to the service, and get() returns the instance.
			Radio145118.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio145118.this.audioServiceBound = true;
			Radio145118.this.updatePlaybackUi();
			// A service paused on this playlist starts the blinking time at once.
			if (Radio145118.this.audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
				final BlinkTimer timer = blinkHandler;
				if (timer != null) {
					timer.start();
				}
			}
			final AudioService service = Radio145118.this.audioService;
			if (playlist != null && service != null) {
				final Playlist audioServicePlaylist = service.getPlaylist();
				// A service with an empty list receives this playlist with auto-start off. A
				// service holding the same playlist keeps its own instance, and this screen and
				// the adapter adopt it, so they share one current index and state.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					service.setPlaylist(playlist);
					service.playerType = 3;
					service.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						service.playerType = 3;
						service.setAutoStart(false);
						final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// This mirrors refreshAdapter's one-shot auto-play, with the same check of the
				// service state. Both flags are cleared so the play happens only once.
				final boolean shouldPlay = !service.isActive()
						|| service.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist);
				// Example: autoPlayTrack 2 with an inactive service plays track 2 and clears both
				// flags, so a later refreshAdapter does not start track 0.
				if (autoPlayTrack >= 0) {
					if (shouldPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (shouldPlay) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; audioService keeps its last value until onDestroy.
			Radio145118.this.audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Chooses the shared cache file, then merges in the entries from this screen's own
			// cache file.
			Radio145118.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Radio145118.this.cacheServiceBound = true;
			Radio145118.this.cacheService.selectCache("audio_cache.dat");
			Radio145118.this.cacheService.loadAndMerge("Radio145118_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio145118.this.cacheServiceBound = false;
			// connectionTask is dropped along with the bound flag.
			Radio145118.this.connectionTask = null;
		}
	};

	/**
	 * True when the cache service is bound, the name is non-empty and the file at
	 * cacheService.getPath(name) exists.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/**
	 * In the background, reconciles each playlist item's cache entry with the files on disk and
	 * with the service's playback. The list is redrawn when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio145118 activity;

		@Override
		protected final void onPostExecute(Object changed) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && ((Boolean)changed).booleanValue() && activity.recyclerView != null) {
				final RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// deleteEnabled comes from isCacheEnabled. With it off, cached flags are cleared
				// and downloaded entries are reset even when the file exists.
				final boolean deleteEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem nowPlayingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = activity.playlist.size();
					changed = false;
					// isCancelled is checked before each item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isSameAsNowPlaying = item.isSameAs(nowPlayingItem);
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A flagged entry whose file is gone loses its flag. A DOWNLOADED
								// entry without the flag gets it when the file exists, and
								// otherwise returns to NONE.
								if (cacheItem.cached) {
									if (!(deleteEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when auto-download is on. PLAYING or
								// STREAMING entries that are not the service's current item become
								// STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameAsNowPlaying)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// if it is neither playing nor paused, it is skipped unchanged.
							if (isSamePlaylist && isSameAsNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service, only the file checks run.
					final int playlistSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (deleteEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(final Playlist playlistToSync) {
		// Does nothing unless both exist. The service then holds playlistToSync, with its index
		// kept on the playing item when both lists describe the same playlist.
		if (audioService != null && playlistToSync != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list already matches this screen's playlist field, the index
				// search is skipped and only the state is copied.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(playlistToSync)) {
						return;
					}
					// Example: the service's index 4 holds a different item than the one playing.
					// The playing item is then searched in the new list, by item and then by uri;
					// found at 6, it becomes the current index.
					int newIndex = audioPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						final AudioItem oldAudioItem = audioService.getCurrentItem();
						if (oldAudioItem != null) {
							newIndex = playlistToSync.indexOf(oldAudioItem);
							if (newIndex == -1) {
								newIndex = playlistToSync.indexOf(oldAudioItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// When isValidIndex rejects the result, such as -1, the new list's index is
					// left unchanged.
					if (playlistToSync.isValidIndex(newIndex)) {
						playlistToSync.setCurrentIndex(newIndex);
					}
				}
				playlistToSync.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistToSync);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies manager results. Loaded and expanded lists replace the screen's playlist, a failed
	 * load falls back to expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncAudioService = true;
			final String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist field is replaced, so the service is compared with
				// the previous list; a service without a playlist is still synced.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncAudioService = false;
				}
				final Playlist.RepeatMode repeatMode = Radio145118.PLAYLIST_REPEAT_MODE;
				// Read before the replacement, so the previous list's shuffle mode carries over to
				// the loaded one.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio145118_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist already hands the list to a connected service;
					// setPlaylist below repeats that when syncAudioService is set.
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded list is saved straight back through the manager.
					savePlaylist();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
						final BlinkTimer timer = blinkHandler;
						if (timer != null) {
							timer.start();
						}
					}
				}
			} else if ("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved list comes back, the list is fully rebuilt.
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncAudioService = false;
				}
				final Playlist.RepeatMode repeatMode = Radio145118.PLAYLIST_REPEAT_MODE;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio145118_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after an expand result, with or without a list.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf needs an exact CacheState name; only ERROR_EXPANDING changes the
					// screen.
					CacheState status = CacheState.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Without a menu item yet, the animation starts once the options menu is created
	private void startRefreshAnimation() {
		// The refresh icon is replaced with the indeterminate progress layout while a rebuild
		// runs.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			// Clearing the action view brings back the icon; the pending flag is cleared even
			// without a menu item.
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * Refreshes the controls from the service, but only while this playlist is the one loaded in
	 * it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				// The title is rewritten only when the cached view was cleared, as playTrack and
				// onStop do.
				if (trackTitleView == null) {
					String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}
				int currentPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (currentPosition != -1) {
					String timeText = TimeFormatter.format(currentPosition);
					setCurrentTimeText(timeText);
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					View currentTime = currentTimeView;
					if (currentTime != null) {
						// Removing before posting keeps a single once-a-second chain running.
						currentTime.removeCallbacks(progressUpdater);
						currentTime.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published through the manager's static slot before the SAVE intent, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.action.SAVE", null, this, Radio145118_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio145118_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.action.LOAD", null, this, Radio145118_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void updateControlButtons(boolean isPlaying) {
		// Pause shows only while playing on this screen's playlist; each call shows one of the two
		// buttons and hides the other.
		boolean showPause = isPlaying && isPlaylistActive();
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

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The text is stored even when no view is found, so it is still saved and restored with the
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible. blinkVisible starts false, so
	 * the first tick hides it.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}
			if (Radio145118.this.blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			Radio145118.this.blinkVisible = !Radio145118.this.blinkVisible;
		}
	});
	/**
	 * Updates the seek bar and time from the service, then reposts itself after 1000 ms while
	 * playing: on the seek bar when present, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormatter.format(currentPos));
				} else {
					seekBar.setProgress(currentPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Checks, in order: mounted storage, a playlist, a valid item, not a live stream, and
	 * telephony for type 1. Each failure shows a toast. SetRingtoneService then gets the item, the
	 * folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String typeText = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			String typeText = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Example: 4 gives alarm_sound, while 3 or any other unlisted value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = "";
		switch (ringtoneType) {
			case 1: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case 2: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case 4: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(state);
	}

	/**
	 * Builds the title with artist, album and year in parentheses, adds the uri for remote items
	 * and wraps the whole in listening_to. With no title the uri alone is used, and an item with
	 * neither gives "".
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", no album and year "Y" give "Song (A, Y)"; a
				// title alone stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				text = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play gives the service this playlist and starts its current index, or 0 when there
			// is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					Analytics.logEvent("Radio", "Play", "Radio145118");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service when it holds this playlist. Otherwise only
				// the local index moves and the list is redrawn.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode, and
				// announces the result.
				String message;
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					currentShuffle = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(currentShuffle, message);
			} else if (viewId == R.id.indicator_repeat) {
				String message;
				// The repeat cycle runs OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the
				// playlist's mode.
				Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Radio145118.PLAYLIST_REPEAT_MODE;
				switch (currentRepeat) {
					case OFF: {
						currentRepeat = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					}
					case ONE_TRACK: {
						currentRepeat = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					}
					case ALL_TRACKS: {
						currentRepeat = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					}
					// Any other mode leaves the setting unchanged and shows no message.
					default: {
						return;
					}
				}
				setRepeatMode(currentRepeat, message);
			}
		}
	}
}
