/*
 * Shows a radio playlist in a RecyclerView and steers AudioService with play, pause, stop,
 * previous and next intents, while local broadcasts from the service update the title, time, seek
 * bar and play/pause buttons. The playlist is built from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio145122_PlaylistManager, whose broadcasts replace it and pass
 * it to the service. onStart binds the service and registers the receivers and onStop undoes both,
 * so callbacks arrive only between those calls. Context menu entries fetch track info, share,
 * manage downloads and set ringtones behind a permission flow kept in pending fields.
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
import android.graphics.Color;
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
 * Passes itself to PlaylistAdapter as the click listener, item click listener and context menu
 * listener (see refreshPlaylistAdapter), so row taps arrive in onItemClick, long presses build
 * menus in onCreateContextMenu and the control buttons land in onClick.
 */
public class Radio145122
	extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/**
	 * Starts at -1 as a not-yet-known marker; onCreate replaces -1 with AppConfig.getStationId,
	 * and the id is then used to look up the app name for the fallback share text.
	 */
	int stationId = -1;

	// ********************************************************************
	// Code related to checking for existence of parent class
	//
	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided entirely by the shared helper, given this activity and the
		// literal "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names come from the activity_000_classes string array resource, so changing the list
		// needs no code change here.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	//
	// ********************************************************************

	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 go both to requestPermissions and into pendingRequestCode;
	 * requestStoragePermission and onRequestPermissionsResult switch on them to pick the ringtone
	 * type, so they must stay distinct from each other and from REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen; onActivityResult
	 * matches it to resume the pending storage request.
	 */
	static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed dialog ids for showDialog: showing DIALOG_PROGRESS makes onPrepareDialog start the
	 * track info fetch, whose result later shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * String resource with one format argument, filled with the now-playing text, the track text
	 * or the app name.
	 */
	private static final int SHARE_LISTENING_TO = R.string.listening_to;

	/**
	 * File name handed to the playlist manager for loading, saving, expanding and for the load
	 * intent built in the download-and-play path, so all of them refer to the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILE = "Radio145122_playlist.json";

	/**
	 * Created and registered in onStart only while null, and unregistered and set back to null in
	 * onStop, so each start registers every receiver once.
	 */
	private BroadcastReceiver audioServiceReceiver;
	private BroadcastReceiver setRingtoneReceiver;
	private BroadcastReceiver playlistManagerReceiver;

	/**
	 * Set in onCreate before onStart registers receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * serviceConnected turns true in onServiceConnected; serviceBindPending turns true just before
	 * each bindService call and stays true until onStop clears it. onStart binds only when both
	 * are false, which keeps a second bind from starting while one is underway.
	 */
	private boolean serviceConnected;
	private boolean serviceBindPending;
	/**
	 * Non-null only after cacheServiceConnection connects; while it is null the download, delete
	 * and download-and-play paths fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set on cache service connect and cleared on disconnect.
	 */
	private boolean cacheServiceBound;

	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or
	 * refreshing is not offered; showRefreshItem and hideRefreshItem only touch it when it is
	 * non-null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can start the
	 * spinner once the item is there; saved in the bundle so a rotation keeps the request.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set whenever the playlist turns
	 * out to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True only for a fresh creation not started from a notification; refreshPlaylistAdapter or
	 * onServiceConnected considers playing the first track once and then clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retainInstance;

	/**
	 * Chooses between building the playlist from resources and going through the playlist manager;
	 * also decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * The playlist this screen shows; it is replaced by the service's own object when both are the
	 * same playlist, and by the manager's playlist on a loaded or expanded broadcast.
	 */
	private Playlist playlist;

	/**
	 * Cancelled and dropped in onStop; the task's loops check isCancelled, so a cancel stops them
	 * between tracks.
	 */
	private PlaylistLoadTask playlistLoadTask;

	/**
	 * These flags gate both adding each context menu entry and handling it in
	 * onContextItemSelected, so a disabled entry is ignored even if a menu item with its group id
	 * arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share action is shown in the toolbar; when false it is removed from the
	 * options menu.
	 */
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio145122_activity_title);
	}

	/**
	 * The layout manager is also used to save the first fully visible row in onPause and to scroll
	 * back to it in restoreListIndex.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * View references are looked up lazily; trackTitleView and seekBar are set back to null in
	 * onStop, and trackTitleView also in playTrack, which makes the next update look the view up
	 * again and refresh its text.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and read again by onPrepareDialog to fill
	 * its fields and by onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel; saved in the bundle, and
	 * only while true does onPrepareDialog fill the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; saved as a parcelable, so after recreation the
	 * progress dialog's onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;

	// used for ring/notification/alarm
	private int pendingRequestCode = -1;
	/**
	 * Both fields are -1 when no ringtone request is pending. They carry the chosen request code
	 * and list position across the rationale dialog, the system permission prompt and the settings
	 * screen, and the paths that end a request reset them to -1.
	 */
	private int pendingItemPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the shown text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	@Override
	protected void setContentView()
	{
		// audio_main provides the music_controls stub, the recycler and the ad layout that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}


	/* Called when activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio145122_activity_title);

		// The music_controls stub is replaced by radio_controls; with View.NO_ID the inflated root
		// keeps the id from its own layout rather than taking one from the stub. A stub missing
		// from the layout is simply skipped.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource((R.layout.radio_controls));
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) viewStub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already held and gets a listener only if found, so
		// a controls layout without some button still works; clicks go to onClick.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// setHasFixedSize lets the RecyclerView skip resizing itself when only the adapter
		// contents change.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// Only the -1 marker is replaced, so a station id set before onCreate runs is kept.
		if (stationId == -1)
		{
			stationId = AppConfig.getStationId(this);
		}

		// set when track info was showing or being retrieved
		boolean trackInfoActive = false;
		// On recreation the track info state, status text and menu flags come back from the keys
		// written in onSaveInstanceState. trackInfoActive becomes true when the info dialog was
		// open or a fetch was still pending, and later makes the playlist load pass an age limit
		// of zero.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was in progress when the old instance went away.
			if (pendingTrackInfoItem != null) trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is pushed back into the title view, which also stores it in
			// statusText again.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack is read only on a fresh creation, so recreating the activity after
		// rotation does not request the same track again; -1 means no track was requested.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			if (savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from the notification with no saved state gives autoPlayOnStart false,
		// so no start-up auto-play is attempted.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// When the manager is not busy loading, the expandable case asks it to load the stored
		// file, while the fixed case builds the playlist here from the four resource arrays.
		if (!Radio145122_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio145122_track_types, R.array.Radio145122_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				// A limit of zero is passed while track info is showing or pending; otherwise the
				// limit is 86400000 ms, which is 24 hours, sent as MAX_AGE_MILLISECS.
				if (showingTrackInfo || trackInfoActive)
				{
					maxAge = 0;
				}
				else
				{
					maxAge = 86400000L;
				}
				loadPlaylistFromFile(maxAge);
			}
			else
			{
				// At first creation playlist and audioService are both still null, so
				// getShuffleMode returns SEQUENTIAL for this build.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio145122/radio_playlist_37";
				Playlist.PlaylistExpander expander = builder
					.addTracks(
						this,
						R.array.Radio145122_track_files,
						R.array.Radio145122_track_titles,
						R.array.Radio145122_track_descriptions,
						R.array.Radio145122_track_types
					);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same value expandPlaylist gives its builder, so
				// both ways of building carry one playlist id.
				expander.playlistId = this.getClass().getName();
				playlist = expander.build();
				// The service is not bound yet during onCreate, so this call only installs the
				// adapter and scroll position; any auto-play waits for onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy: on a fresh creation the expandable flags are computed here,
			// while a recreation keeps the values restored from the bundle. If it is expanding,
			// the refresh spinner is requested, deferred until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio145122_track_types, R.array.Radio145122_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio145122_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout advertizingLayout = findViewById(R.id.contentAdLayout);
		// Ad loading is delegated to AdManager with the content ad container; onDelayedAdLoad
		// repeats the same call.
		AdManager.loadAd(this, advertizingLayout);

		// initialize screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Color.WHITE serves as the marker for no palette swatch yet, making applyToolbarColors
		// take the toolbar theme's primary color.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Colours the control icons and the title and time text. WHITE selects the toolbar theme's
	 * primary color; if the theme attribute resolves to 0, the previous toolbarColor, initially
	 * the field default, is kept. Any other value is used as is, so a swatch of 0xFF336699 tints
	 * all three buttons that color.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == Color.WHITE)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			toolbarColor = swatchColor;
		}

		// toolbarDarkColor defaults to toolbarColor and is replaced by the theme's text color for
		// that background when the theme attribute resolves.
		toolbarDarkColor = toolbarColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN keeps each icon's shape and alpha but replaces its color with toolbarColor.
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
		imageView = findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A non-white swatch becomes the controls' background, and the dark swatch then drives the
	 * icon and text colors; a white dark swatch falls back to the theme color inside
	 * applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int darkSwatch)
	{
		if (swatch != Color.WHITE)
		{
			toolbarSwatchColor = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(darkSwatch);
	}

	/**
	 * Overridden with an empty body, so whatever the superclass does in onUserLeaveHint does not
	 * run for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binds only when neither connected nor already binding; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceConnected && !serviceBindPending)
		{
			// Bind to LocalService
			serviceBindPending = true;
			// PLAYER_TYPE 3 is the same value this class writes to audioService.playerType in its
			// other paths.
			Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter mediaFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			mediaFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			mediaFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			mediaFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// The saved action is registered but PlaylistManagerReceiver has no branch for it, so
			// a save notification is received and ignored.
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date with the service reference already held, which is null on
		// the first start until the bind completes.
		updatePlaybackState();
	}

	/**
	 * Only expandable playlists react: after refreshing the ad, a manager status of EXPANDED
	 * starts another expand and SAVED reloads the file with the 24-hour limit; any other status
	 * leaves the playlist as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			CacheState status = Radio145122_PlaylistManager.getStatus(this);
			if (status == CacheState.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == CacheState.SAVED)
			{
				loadPlaylistFromFile(86400000L);
			}
		}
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
		super.onPause();
		// Stores the scroll position and player state each time the screen leaves the foreground.
		savePlaylistState();
		retainInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout advertizingLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, advertizingLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving, which avoids starting a second
		// save of the same file.
		if (playlistExpandable && !Radio145122_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (playlistLoadTask != null)
		{
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		// A completed or still pending bind is undone. serviceBindPending is cleared together with
		// serviceConnected so onStart can bind again.
		if (serviceConnected || serviceBindPending)
		{
			// Note: Don't stop service. Just unbind
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views may change before the next start, so these cached references are dropped and
		// looked up again; the seek updater and blinking stop so nothing touches the time view
		// while stopped.
		trackTitleView = null;
		seekBar = null;
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(seekUpdater);
		}
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}

		// The spinner is removed; a later expand or deferred request shows it again.
		hideRefreshItem();
	}

	@Override
	public void onDestroy()
	{
		// onSaveInstanceState has already stored pendingTrackInfoItem by this point, so clearing
		// it here does not lose a fetch that a recreated instance restarts.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// audioService is cleared only here, not in onStop, so between a stop and a restart the
		// old reference is still what onStart's updatePlaybackState reads.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Keys mirror the reads in onCreate; a key renamed on only one side silently loses that
		// value.
		super.onSaveInstanceState(state);
		if (pendingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist with the fixed folder, modes and id and hands it to the manager
	 * before starting the EXPAND request that names the four resource arrays and the file;
	 * SAVE_AFTER_EXPANDING asks for the result to be saved. The outcome arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, which ends the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio145122_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145122/radio_playlist_37";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = this.getClass().getName();
		Radio145122_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio145122_track_files
		);
		intent.putExtra(
				"com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio145122_track_titles
		);
		intent.putExtra(
				"com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio145122_track_descriptions
		);
		intent.putExtra(
				"com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio145122_track_types
		);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Installs the adapter once, with this activity as all three listeners, and afterwards only
	 * swaps its playlist. Auto-play then needs both a playlist and a bound service; if either is
	 * missing the requests stay set for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio145122
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();

		if (playlist == null) return;
		if (audioService == null) return;

		// A requested track wins over auto-play on start. It plays only when the service is
		// stopped, or paused on another playlist, and either way the request is spent. Example:
		// service paused on this playlist and autoPlayTrack 2 gives no playback, autoPlayTrack -1
		// and autoPlayOnStart false.
		if (autoPlayTrack >= 0)
		{
			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart)
		{
			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		// Reached only after one of the two requests was considered, so a start-up auto-play is
		// attempted at most once.
		autoPlayOnStart = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);
		// send analytics event
		Analytics.logEvent("Radio", "Play", "Radio145122");
	}

	/**
	 * Moves the activity playlist to the position, then asks the service to play that index with
	 * this playlist. The index change happens even when no item or no service is available, in
	 * which case nothing is sent. When not yet connected the same intent is used to bind and
	 * onServiceConnected refreshes the controls; otherwise they are refreshed at once.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = (AudioItem)adapter.getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing the title view makes updatePlaybackState look it up again and read the new
			// now-playing text.
			trackTitleView = null;
			if (!serviceConnected)
			{
				serviceBindPending = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackState();
			}
		}
	}

	/**
	 * One preference file for repeat and shuffle modes; the scroll index uses the activity's own
	 * getPreferences file instead.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity playlist, stores the enum name under
	 * REPEAT_MODE with a synchronous commit, and shows a toast only for a non-empty message; the
	 * options menu passes null, so it changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Changes both the activity playlist and the service's playlist, which after
	 * onServiceConnected may be the same object; the name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Priority: the activity playlist's mode, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored by savePlaylistState, or to row 0 when nothing is stored.
	 */
	private void restoreListIndex()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
			{
				playlistLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaylistState()
	{
		if (playlistLayoutManager == null) return;
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as
		// for an empty list; 0 is stored then.
		int topIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (topIndex == -1) topIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", topIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * Share is shown as an action when enabled. The refresh item is kept only while
	 * needRefreshAction is set, and a spinner requested earlier through startProgressWhenReady is
	 * applied now that the item exists; otherwise the item is removed and its reference cleared so
	 * the spinner methods skip it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.radio_list_options_menu;
		inflater.inflate(menuId, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument variant finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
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
		switch (item.getItemId())
		{
		// Stores the scroll position before the expand replaces the playlist.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			Analytics.logEvent("Radio", "Refresh", "Radio145122");

			handled = true;
			break;
		// Always answers with the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Repeat choices need a playlist; without one they stay unhandled and go to the
		// superclass.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Share text, in order: the service's now-playing text when it is active and the text is
		// neither empty nor the no_track string, plus the item's URI for a remote item; else the
		// activity playlist's current track; else the app name. Example: now-playing Song X on a
		// remote item gives the formatted text, a space, then the URI.
		case R.id.share:
			String text = "";

			if (audioService != null && audioService.isActive())
			{
				String radioText = audioService.getNowPlayingText();
				if (radioText != null && radioText.length() > 0 && !radioText.equals(getString(R.string.no_track)))
				{
					text = getString(SHARE_LISTENING_TO, radioText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = getListeningToText(playlist.getCurrentItem());
			}

			if (text.length() == 0)
			{
				text = this.getString(SHARE_LISTENING_TO, AppConfig.getAppName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		// handled stays false for the shuffle items, so after changing the mode they are also
		// passed to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * False without a service or playlist; otherwise true when the service's playlist counts as
	 * the same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// if there is no audio service, it isn't playing
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the list position, which is how onContextItemSelected gets both
	 * back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		boolean valid = playlist.isValidIndex(position);
		if (!valid) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			int itemMenuId = 6;
			int order = Menu.NONE;
			int titleId = R.string.audio_context_menu_track_info;
			menu.add(itemMenuId, position, order, titleId);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices that isPhoneDevice reports as phones.
		if (ringtoneEnabled && isPhoneDevice())
		{
			int itemMenuId = 1;
			int order = Menu.NONE;
			int titleId = R.string.audio_context_menu_ringtone;
			menu.add(itemMenuId, position, order, titleId);
		}
		if (notificationEnabled)
		{
			int itemMenuId = 2;
			int order = Menu.NONE;
			int titleId = R.string.audio_context_menu_notification_sound;
			menu.add(itemMenuId, position, order, titleId);
		}
		if (alarmEnabled)
		{
			int itemMenuId = 3;
			int order = Menu.NONE;
			int titleId = R.string.audio_context_menu_alarm_sound;
			menu.add(itemMenuId, position, order, titleId);
		}
		if (shareEnabled)
		{
			int itemMenuId = 4;
			int order = Menu.NONE;
			int titleId = R.string.audio_context_menu_share;
			menu.add(itemMenuId, position, order, titleId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are list positions; -1 is not one, so such items go to the superclass.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		boolean handled = false;
		int context = item.getGroupId();
		// Every listed group ends in return true, even when its checks skip the action; only
		// unknown groups reach the superclass.
		switch (context)
		{
		case 1: // ringtone
			if (!ringtoneEnabled) break;

			// Below API 23 only the storage permission is needed; from API 23 the write-settings
			// permission must be granted first, after which onActivityResult continues with the
			// storage request.
			if (Build.VERSION.SDK_INT < 23)
			{
				requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
			}
			else  // Android 6.0+
			{
				if (canWriteSettings())
				{
					requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
				}
			}

			break;
		case 2: // notification
			if (!notificationEnabled) break;

			if (Build.VERSION.SDK_INT < 23)
			{
				requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
			}
			else  // Android 6.0+
			{
				if (canWriteSettings())
				{
					requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
				}
			}

			break;
		case 3: // alarm
			if (!alarmEnabled) break;

			if (Build.VERSION.SDK_INT < 23)
			{
				requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
			}
			else  // Android 6.0+
			{
				if (canWriteSettings())
				{
					requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
				}
			}

			break;

		case 4: // share
			if (!shareEnabled) break;

			Intent intent = null;
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					String text = getListeningToText(audioItem);
					// An empty track text falls back to the app name, the same rule as the toolbar
					// share.
					if (text.length() == 0)
					{
						text = this.getString(SHARE_LISTENING_TO, AppConfig.getAppName(this, this.stationId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null)
			{
				this.startActivity(intent);
			}

			break;

		case 6: // track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// Showing the progress dialog starts the fetch in onPrepareDialog, which reads
					// this pending item.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;

		case 11: // download and play
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				// Only downloadable items that are not live streams qualify; others do nothing.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Both PendingIntents use flags 0 and fresh request codes from
					// RequestCodes. PendingIntent matching ignores extras, so reusing a
					// code with an equal intent would hand back an earlier PendingIntent carrying
					// that earlier track index and title.
					int requestCode = RequestCodes.nextRequestCode();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					// The play intent carries the index, player type, playlist id, the manager's
					// action prefix, the title when non-empty and a PendingIntent that loads the
					// stored playlist, and is then wrapped as the autoplay PendingIntent handed to
					// the cache service.
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145122_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
					}
					Intent loadIntent = Radio145122_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null)
					{
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY set carries the PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(serviceIntent);
						}

						// send analytics event
						Analytics.logEvent("Radio", "Play", "Radio145122");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12: // download
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					boolean isPlayer = audioItem.isDownloadable();
					// Non-downloadable items and live streams leave the switch without starting
					// anything.
					if (!isPlayer || audioItem.type.isLiveStream()) break;

					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri);
					}
					else
					{
						Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; this group has no intent fallback.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(position);

			// send analytics event
			Analytics.logEvent("Radio", "Play", "Radio145122");
			break;

		case 16:
			// Pause here, and stop in group 17, are sent only when the position is the current
			// track of the playlist the service is playing.
			if (audioService != null && playlist != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
				if (isPlayingThisTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
				if (isPlayingThisTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
			}
			break;

		// For the playing track, playback stops and the cached size is reset to 0 when the cache
		// service is bound; for other tracks only the size reset happens, and only with a bound
		// cache service. The list is redrawn only when something was done.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
				if (isPlayingThisTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
					{
						audioCacheService.setSize(playlist.getUri(position), 0);
					}
					handled = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setSize(playlist.getUri(position), 0);
						handled = true;
					}
				}
				if (handled)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // delete download
			// Deleting goes through the bound cache service or, without one, a DELETE intent
			// naming the item's URI.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(audioItem.uri);
					}
					else
					{
						Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the request before any dialog so the asynchronous callbacks can find it. With
	 * permission already granted, the code maps straight to a ringtone type, so code 2 at position
	 * 5 calls setAsRingtone(5, TYPE_NOTIFICATION), and the pending fields are cleared.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode, so the result comes back to
							// onRequestPermissionsResult under the same code.
							ActivityCompat.requestPermissions(Radio145122.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};
				// A dismissal without a button goes through the cancel listener and clears the
				// request like the negative button.
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						clickListener,
						cancelListener
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	private void showPermissionRationale(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener
	)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// The position comes from pendingItemPosition, not from the result arrays, so a field
		// reset to -1 passes -1 on to setAsRingtone.
		switch (requestCode)
		{
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every code, including ones passed to the superclass.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Opens the system write-settings screen for this package on OK; the answer comes back through
	 * onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev540689.app539132"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};
		showPermissionRationale(
				message,
				clickListener,
				cancelListener
		);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT < 23)
		{
			return true;
		}
		else // Android 6.0+
		{
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Text shown in the track info dialog, kept in fields and the bundle so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Whichever fetch task is running; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * onPrepareDialog skips the metadata fetch for a live stream whose URI equals this value and
	 * shows empty info instead; it is kept in the bundle under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the task and pending item at once, then posts the dialog work to handler, which was
	 * created with the activity on the main thread, so the dialogs are touched there.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler == null) return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_PROGRESS);
				// With metadata the title gets two line separators and the song title appended,
				// and the stream block lists online or offline status (nonzero status means
				// online), current and unique listeners, peak and maximum listeners and bitrate,
				// one per line.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String newLine = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// stream status and listener statistics
					trackInfoShoutcast =
									getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
									getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners) + newLine +
									getString(R.string.metadata_peak_listeners,
											info.peakListeners) + newLine +
									getString(R.string.metadata_max_listeners,
											info.maxListeners) + newLine +
									getString(R.string.metadata_bitrate,
											info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are set empty so onPrepareDialog hides those rows; the
				// scroll resets to the top for new info.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * False for null and for the value last stored in lastBadHtml; any other string counts as new.
	 */
	private boolean isNewBadHtml(String badHtml)
	{
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	/**
	 * Each dialog is created once per id and reused by the activity's managed dialogs until
	 * removeDialog, while onPrepareDialog runs before every showing; removing the progress dialog
	 * is what lets the next showDialog create a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only does work while a task exists; it then stops the task and
					// removes the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;

		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear showingTrackInfo, so a later prepare or
							// saved state no longer treats the dialog as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog each of the five sections shows its heading, divider and text when
		// the value is non-empty and hides all three otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleTextView.setText(trackInfoTitle);
				}
				else
				{
					// An empty title shows the track_has_no_title text instead.
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// The progress dialog starts the fetch for the pending item: live streams use
			// MetadataFetchTask unless their URI equals lastBadHtml, assets read a file descriptor
			// from the app's assets with AssetInfoTask, and other items use StreamInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					boolean isNewBadHtml = isNewBadHtml(item.uri);
					if (isNewBadHtml)
					{
						pendingTrackInfoItem = item; // in case of rotation
						MetadataFetchTask.DownloadListener callback = new TrackDownloadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item; // in case of rotation
					TrackInfoListener callback = new Radio145122TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String trackFile = item.uri;
							String audioFolder = playlist != null ? playlist.folder : "Radio145122/radio_playlist_37";
							String assetFileName = trackFile;
							// Example: folder Radio145122/radio_playlist_37 and URI a.mp3 open the
							// asset Radio145122/radio_playlist_37/a.mp3; an empty or null folder
							// uses the URI alone.
							if (audioFolder != null && !"".equals(audioFolder))
							{
								assetFileName = audioFolder + "/" + trackFile;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException ex)
						{
							// A missing asset ends the fetch: the task and pending item are
							// cleared and the dialog is replaced by empty info on the main thread.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, for example a progress dialog restored after the fetch was
				// dropped, the dialog is just removed.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, a granted permission with a stored request continues to the
		// storage step, while a refusal clears the request. The superclass is called for every
		// request code.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 &&
							pendingItemPosition != -1)
					{
						requestStoragePermission(
								pendingRequestCode,
								pendingItemPosition
						);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// No TelephonyManager counts as a phone; otherwise any phone type except NONE does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
	 * and for the ringtone type a phone device. Each failure shows a toast; success hands the
	 * item, folder and type to SetRingtoneService, whose outcome broadcasts go to
	 * setRingtoneReceiver.
	 */
	private void setAsRingtone(final int position, final int type)
	{
		if (!isExternalStorageMounted())
		{
			String message = getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)
			);
			Toast.makeText(
					this,
					message,
					Toast.LENGTH_LONG
			).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)
						);
						Toast.makeText(
								this,
								message,
								Toast.LENGTH_LONG
						).show();
					}
					else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						String message = getString(
										R.string.unable_to_set_ringtone_on_wifi
						);
						Toast.makeText(
								this,
								message,
								Toast.LENGTH_LONG
						).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					String message = getString(
									R.string.error_could_not_get_selected_item
					);
					Toast.makeText(
							this,
							message,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				String message = getString(
								R.string.error_no_playlist
				);
				Toast.makeText(
						this,
						message,
						Toast.LENGTH_LONG
				).show();
			}
		}
	}

	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Each caller in this class passes one of the three types, so the exception is not
				// reached from here.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/** Check if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	private int rotation = -1;

	/**
	 * With title "Song", album "A" and artist "B" the text is "Song (A, B)", followed by a space
	 * and the URI when the item has one. With no title, the URI alone is used. A non-empty text
	 * passes through the listening_to format; an empty one is returned as it is.
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";
		// An item with a title builds on it; without a title the non-empty URI is used alone, and
		// a null item or one with neither gives an empty string.
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only if album, artist or year is non-empty, joined by
				// comma and space in that order, so artist B alone gives Song (B).
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Only remote items get their URI appended.
				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				text = title;
			}
			else
			{
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(SHARE_LISTENING_TO, text) : "";
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();

		// Play needs a bound service: it hands over the activity playlist and asks for its current
		// index, or 0 without a playlist.
		if (id == R.id.play)
		{
			// play button tapped
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				serviceIntent.putExtra(
						"com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
				);
				serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				// send analytics event
				Analytics.logEvent("Radio", "Play", "Radio145122");
			}
		}
		else if (id == R.id.pause)
		{
			// pause button tapped
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			// stop button tapped
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local playlist index moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between the two modes and shows the new state as a
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
				);
			}
			else
			{
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
				);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
			// starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
				);
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
				);
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
				);
				break;
			}
		}
	}

	/**
	 * If the refresh item exists it shows the indeterminate progress layout; otherwise the request
	 * is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}

	}

	/**
	 * Removes the progress view and drops any deferred request.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Connects the bound service to this screen: it takes the service from the binder's reference,
	 * refreshes the controls, restarts blinking if paused on this playlist, reconciles the two
	 * playlists and serves pending auto-play requests.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceConnected = true;
			updatePlaybackState();
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets the activity playlist; a service already on the
				// same playlist lends its object to the activity and adapter, so both share one
				// current index and mode.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (isSamePlaylist)
					{
						// adopt the service's playlist
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// force the adapter to redraw
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Requests that refreshPlaylistAdapter could not serve before the bind are served
				// here. As there, playback starts only when the service is stopped, or is paused
				// on another playlist.
				boolean mayStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				if (autoPlayTrack >= 0)
				{
					if (mayStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					// Example: a fresh launch with the service stopped plays track 0 here and
					// clears autoPlayOnStart.
					if (mayStart)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceConnected = false;
		}
	};

	/**
	 * As soon as it connects, the cache service selects audio_cache.dat and then merges
	 * Radio145122_cache.dat into it, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145122_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Disconnection also drops metadataLoader.
			metadataLoader = null;
		}
	};

	/**
	 * Checks whether the cached file for the given path exists.
	 */
	private boolean cachedFileExists(String path)
	{
		// False without a cache service or with a null or empty path; the cache service turns the
		// path into the file location that is checked.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * Reconciles cache records with the files on disk and with the service in the background,
	 * returning whether any record changed so onPostExecute can redraw.
	 */
	final class PlaylistLoadTask
		extends AsyncTask<Object, Object, Boolean>
	{
		Radio145122 radio;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				boolean useCachedItems = CacheSettings.isCacheEnabled();
				boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
				// With a service, the current track is the service's item only when it plays this
				// playlist; otherwise AudioItem.empty() is used and the samePlaylist check already
				// skips the status step.
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack;
					if (samePlaylist)
					{
						currentTrack = audioService.getCurrentItem();
					}
					else
					{
						currentTrack = AudioItem.empty();
					}
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (audioCacheService.hasItem(trackUri))
							{
									CacheItem cacheItem = audioCacheService.getItem(trackUri);
									// A flagged record whose file is unusable, because caching is
									// off or the file is gone, loses its flag. An unflagged
									// DOWNLOADED record is flagged when usable and reset to NONE
									// otherwise, and counts as a change either way. Example:
									// DOWNLOADED, caching on, file present gives setFlag true and
									// changed true.
									if (cacheItem.cached) {
										// reset player items if cached item can't be used or found
										if (!useCachedItems || !cachedFileExists(cacheItem.fileName)) {
											audioCacheService.setFlag(trackUri, false);
											changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (useCachedItems && cachedFileExists(cacheItem.fileName)) {
											audioCacheService.setFlag(trackUri, true);
										} else {
											audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								// lastState comes from the record read before the updates above.
								// Queued downloads resume when auto-download is on and the item is
								// downloadable and not live, and a record left PLAYING or
								// STREAMING that is not the service's current track becomes
								// STOPPED.
								CacheItem.CacheState lastState = cacheItem.state;
								// resume downloading of queued items if downloading is allowed
								if (downloadQueuedItems && lastState == CacheItem.CacheState.QUEUED)
								{
									boolean isPlayer = item.isDownloadable();
									if (isPlayer && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri);
									}
								}
								else if ((lastState == CacheItem.CacheState.PLAYING ||
										lastState == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !isCurrentTrack) )
								{
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Only the current track of the playlist being played continues to the
							// status update below.
							if (!samePlaylist || !isCurrentTrack)
							{
								continue;
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it as
							// is.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{	// audioService is null
					// Without a service only the flag reconciliation runs.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							if (audioCacheService.hasItem(trackUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								if (cacheItem.cached) {
									// reset player items if cached item can't be used or found
									if (!useCachedItems || !cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setFlag(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (useCachedItems && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setFlag(trackUri, true);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Redraws only for an uncancelled run that changed something, while the list view
			// exists.
			if (!isCancelled() && changed && playlistView != null)
			{
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private MetadataLoader metadataLoader;
	/**
	 * Created with the activity on the main thread, so posted work runs there; showTrackInfo and
	 * onPrepareDialog use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text given to setTrackTitleText, kept even without a view; saved in the bundle and
	 * compared with no_track by the service receiver.
	 */
	private String statusText;
	/**
	 * Track index requested by the launch intent, -1 when none; served once by
	 * refreshPlaylistAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Hands the loaded playlist to the audio service, keeping the track that is
	 * currently played there.
	 */
	private void applyPlaylistToService(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// Both receiver callers assign the loaded playlist to playlist first, so this
				// compares the service's playlist with the loaded one, and on a match the index is
				// left as is. A service playlist that is not the same playlist returns early
				// without touching the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it points at the item being played;
					// otherwise the playing item is searched in the loaded playlist, first as an
					// item and then by URI, and the index is set only if valid.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null)
						{
							trackIndex = loadedPlaylist.indexOf(playingTrack);
							if (trackIndex == -1)
							{
								trackIndex = loadedPlaylist.indexOf(playingTrack.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex))
					{
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's player state is copied into the loaded playlist; a service without
				// a playlist just receives the loaded one.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the manager's broadcasts: loaded and expanded playlists replace the activity's, a
	 * load without a playlist starts an expand, and errors may end the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares with the previous playlist;
				// a service with no playlist counts as the same.
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Repeat is reset to OFF, while the current shuffle mode, still read from the old
				// playlist, overrides the value stored in the file.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio145122_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;		// use it for this activity
					playlist.repeatMode = repeatMode;
					// override value that was loaded from file
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved straight back to the file, with the modes just
					// applied.
					savePlaylistToFile();
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
						}
					}

				}
			}
			else if ("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that produced no playlist falls back to expanding from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio145122_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;		// use it for this activity
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner ends whether or not a playlist arrived.
				hideRefreshItem();
			}
			else if ("com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a CacheState constant name, or valueOf throws
					// IllegalArgumentException. Only an expanding error ends the refresh progress.
					CacheState status = CacheState.valueOf(statusString);
					switch(status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, which
	 * also covers a null service.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action))
			{
				String currentState = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlayerState constant name, or valueOf throws; states
				// without a case below only redraw the list.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(currentState);
				switch(state)
				{
				// Stopped resets seek bar and time to 0:00, shows the play button, ends blinking
				// with the time visible, and blanks the title unless it already reads no_track.
				case Stopped:
					if (seekBar == null) seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayButtonsVisible(false);
					if (blinkHelper != null && currentTimeView != null)
					{
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText("");
					}
					break;

				// Paused keeps play visible and blinks the time.
				case Paused:
					setPlayButtonsVisible(false);
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
					break;

				// Playing refreshes the controls, which restarts the seek updater, and shows
				// pause.
				case Playing:
					updatePlaybackState();
					setPlayButtonsVisible(true);
					if (blinkHelper != null && currentTimeView != null)
					{
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Preparing shows the now-playing text and resets the position display.
				case Preparing:
					if (audioService != null)
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitleText(nowPlayingText);
					}
					setPlayButtonsVisible(true);
					if (blinkHelper != null && currentTimeView != null)
					{
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// update all playlist items
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position goes to the seek bar when present and is shown through
				// TimeFormatter either way.
				int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
				if (seekBar != null)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a non-empty text is
				// blanked unless the title is null or reads no_track, matching the Stopped branch.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				// Error messages replace the title text; a missing message changes nothing.
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Created in the instance initializer below, before onCreate, so it exists for the activity's
	 * whole life; each tick toggles the time view's visibility. Stopping can leave the view
	 * hidden, which is why callers set it VISIBLE right after stop.
	 */
	private BlinkTimer blinkHelper;
	private boolean blinkVisible = false;
	/**
	 * Initial colors used until applyToolbarColors resolves theme or swatch colors.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarDarkColor = 0xDFFFFFFF;
	/**
	 * Set only from a non-white swatch, as the controls' background.
	 */
	private int toolbarSwatchColor;

	{
		blinkHelper = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
					else currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Refreshes seek bar and time once per second while the service plays, rescheduling itself on
	 * the seek bar when present or on the time view otherwise; once playback stops it stops
	 * rescheduling. A position of -1 shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// force refresh
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						// The -1 position is still passed to the seek bar.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// reset
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					// force refresh
					if (currentPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// reset
						currentTimeView.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Acts only while the service plays this playlist. The title is refreshed only when
	 * trackTitleView is null, that is before the view was looked up or after playTrack or onStop
	 * cleared it.
	 */
	private void updatePlaybackState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitleText(nowPlayingText);
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps at most one updater pending from these
						// calls.
						currentTimeView.removeCallbacks(seekUpdater);
						currentTimeView.postDelayed(seekUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			// Pause shows while playing, play otherwise.
			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the file, no older than maxAge milliseconds; the answer arrives as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylistFromFile(long maxAge)
	{
		Intent intent = new Intent(
				"com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.action.LOAD",
				null,
				this,
				Radio145122_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Save playlist state to file.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent(
				"com.mivorio.dev540689.app539132.Radio145122.PlaylistManager.action.SAVE",
				null,
				this,
				Radio145122_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist to save is set on the manager before the SAVE request starts.
		Radio145122_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayButtonsVisible(boolean show)
	{
		// Pause shows only when asked and this playlist is the one playing; play and pause are
		// never visible together. Example: show true while the service plays another playlist
		// keeps play visible.
		boolean showPauseButton = show && isPlayingThisPlaylist();

		if (playButton == null)	playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		// Looks the time view up on first use, so calls made before the controls exist change
		// nothing.
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String title)
	{
		// statusText is updated even when the view is missing, so saved state and the service
		// receiver see the latest text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Category passed to analytics with the title from getActivityTitleForAnalytics.
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
}
