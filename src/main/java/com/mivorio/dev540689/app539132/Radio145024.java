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
 * Passed as itself three times to PlaylistAdapter in refreshAdapter, so button clicks, row taps
 * and row context menus all land in this class.
 */
public class Radio145024 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Station id, -1 until onCreate reads it from AppConfig; it is only used to put the app name
	 * into share text when nothing better is available.
	 */
	int stationId = -1;

	/**
	 * Ringtone kind awaiting a permission or the write-settings screen: 1 ringtone, 2
	 * notification, 3 alarm, matching the context menu groups; -1 means nothing is pending. Every
	 * cancel, denial or completion resets it together with pendingRequestArg.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index that pendingRequestCode applies to, carried across the permission dialog and
	 * the settings screen so onRequestPermissionsResult and onActivityResult can finish the job.
	 */
	private int pendingRequestArg = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Created once by showToast and then given new text, so a quick run of shuffle or repeat
	 * toggles replaces the message in one toast instead of queueing several.
	 */
	private Toast toast = null;

	private int toolbarSwatchColor;
	/**
	 * Keeps this start value only while no toolbar theme resolves and no custom color arrives
	 * through onToolbarSwatchReady.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;	// same as toolbar color, unless the toolbar theme resource specifies otherwise

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; playTrack binds again
	 * only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so a second onStart before the connection arrives does not
	 * bind twice; onStop also unbinds when only this is set, since the binding exists as soon as
	 * bindService was called.
	 */
	private boolean bindPending = false;

    /**
     * These three gate both the context menu entries and the matching groups 1 to 3 in
     * onContextItemSelected; while false, those items are neither added nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;	// the option for sharing selected songs
	private boolean shareMenuAllowed = true;	// the option for sharing which song is currently playing

	/**
	 * Cancelled and dropped in onStop; onPostExecute checks isCancelled, so a cancelled run does
	 * not redraw the list.
	 */
	private CacheSyncTask syncTask;

	/*
	 * UI stuff
	 */

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and kept, so onPrepareDialog and
	 * onSaveInstanceState can reach its views later.
	 */
	private View trackInfoView;


	@Override
	protected boolean isParentReachable()
	{
		// Checks through the shared parentChecker, with the key "material", whether a parent
		// activity can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio145024_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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

	/**
	 * Left empty, so nothing from the superclass runs when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}



	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();



	@Override
	protected void setContentView()
	{
		super.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145024_activity_title);

		// The controls stub is pointed at the radio_controls layout before inflating; NO_ID leaves
		// the inflated root with the id from that layout, and a null result hides the stub
		// instead.
		ViewStub playerControls = findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.radio_controls);
			playerControls.setInflatedId(View.NO_ID);
			View v = playerControls.inflate();
			if (v == null)
				playerControls.setVisibility(View.GONE);
		}

		// The null checks keep buttons found earlier; updatePlayPauseButtons looks them up the
		// same way if they are still missing.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		// recyclerView is used without null checks in several places, such as playTrack and the
		// broadcast receivers, so it must stay set once assigned here.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled in while still unset.
		if (stationId == -1)
			stationId = AppConfig.getStationId(this);

		// Restore our previous state
		boolean showingSongInfo = false;
		// Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem means
		// a track info fetch was running, and that counts as showing song info below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingSongInfo = showingTrackInfo;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null )
				showingSongInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra only counts on a fresh start; after a restore it becomes -1
			// so a rotation does not replay the track. fromNotification suppresses the automatic
			// start of track 0.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Note, we don't auto-start if we're restoring our previous state. Only for initial startup, thus:
		autoStartPending = savedInstanceState == null && !fromNotification;

        // Get the playlist - load a saved one, or expand the local version of it
		if ( Radio145024_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// The manager is already loading or expanding, so no new request is sent; a fresh
			// start only works out the refresh action, and the playlist arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio145024_track_types, R.array.Radio145024_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner shows for expanding only; a plain load has no progress indication.
			if ( Radio145024_PlaylistManager.isExpanding(this) )
				startRefreshAnimation();
		}
		else
		{
			// Nothing is in progress: an expandable playlist is loaded from its saved file,
			// anything else is built here from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio145024_track_types, R.array.Radio145024_track_files);
			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// The day works out to 24 * 60 * 60 * 1000 = 86,400,000 ms. The limit stays at 0
				// whenever the track info dialog was open or its fetch was running before the
				// restore.
				long maxAgeMilliseconds = 0;
				if ( !showingTrackInfo && !showingSongInfo )
					maxAgeMilliseconds = 24 * 60 * 60 * 1000;	// accept a saved playlist up to a day old

				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Builds the list synchronously from four parallel resource arrays, in the same
				// folder and with the same class-name playlist id that expandPlaylist uses. In a
				// new activity getShuffleMode has neither a playlist nor a service yet, so shuffle
				// starts as SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio145024/radio_playlist_21";
				expander = expander.addTracks(this, R.array.Radio145024_track_files, R.array.Radio145024_track_titles, R.array.Radio145024_track_descriptions, R.array.Radio145024_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				// The service is not connected yet at this point, so refreshAdapter only fills the
				// list; any auto-play waits for onServiceConnected.
				refreshAdapter();
			}
		}

		// Hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{
			// Records the display rotation when the activity is created.
			screenRotationIndex = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Resolves the toolbar color from the theme when customColor is -1, otherwise uses it as
	 * given, and derives toolbarTextColor from the theme against that color. The play, pause and
	 * stop icons and the title and time texts are all tinted with toolbarColor itself; each view
	 * is looked up by id and skipped when absent.
	 */
	private void applyToolbarColors(int customColor)
	{
		// -1 means no custom color: take it from the toolbar theme
		if ( customColor == -1 )
		{
			int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( tbTheme != 0 )
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbTheme));
		}
		else
			toolbarColor = customColor;

		// And follow up with the toolbar text color.
		toolbarTextColor = toolbarColor;
		int tbTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( tbTheme != 0 )
		{
			Context swatchColor = ThemeUtils.getThemedContext(this, tbTheme);
			toolbarTextColor = ThemeUtils.getTextColor(swatchColor, toolbarColor);
		}


		int btnColor = toolbarColor;
		ImageView playImageButton = findViewById(R.id.play);
		if ( playImageButton != null )
			playImageButton.setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageButton = findViewById(R.id.pause);
		if ( pauseImageButton != null )
			pauseImageButton.setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);

		// Set the text colors of textviews in the playback controls view
		TextView titleText = findViewById(R.id.track_title);
		if ( titleText != null )
			titleText.setTextColor(btnColor);

		TextView curTime = findViewById(R.id.time_current);
		if ( curTime != null )
			curTime.setTextColor(btnColor);

		ImageView stopIcon = findViewById(R.id.stop);
		if ( stopIcon != null )
			stopIcon.setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int tbColor)
	{
		// -1 means no swatch was produced, which leaves the controls background unchanged.
		if ( swatch != -1 )
		{
			toolbarSwatchColor = swatch;
			LinearLayout bottomLayout = findViewById(R.id.music_controls);
			if ( bottomLayout != null )
				bottomLayout.setBackgroundColor(toolbarSwatchColor);
		}

		// tbColor is passed through as is, so a -1 here also falls back to the theme color.
		applyToolbarColors(tbColor);
	}

	/**
	 * Returns "radio_event": "Radio" is lowercased to "radio" and "_event" is appended.
	 */
	private static String getEventName()
	{
		String activityTypeForAnalytics = "Radio";
		activityTypeForAnalytics = activityTypeForAnalytics.toLowerCase();

		return activityTypeForAnalytics + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
		// service if needed, and onServiceConnected does the rest.
		if ( !serviceBound && !bindPending )
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired with onStop and none is made twice.
		if ( audioReceiver == null )
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if ( playlistReceiver == null )
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Returns at once when the service has not connected yet; onServiceConnected calls it
		// again.
		updateNowPlaying();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on a return to the activity: the manager status
		// EXPANDED triggers a new expansion, SAVED a load accepting files up to a day old, and any
		// other status does nothing.
		if ( playlistExpandable )
		{
			AdManager.refresh();

			CacheState pmStatus = Radio145024_PlaylistManager.getStatus(this);
			if ( pmStatus == CacheState.EXPANDED )
				expandPlaylist();
			else if ( pmStatus == CacheState.SAVED )
			{
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000;

				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}	// end of onResume

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Writes the list position, player state and current index to the activity preferences for
		// restoreListPosition.
		savePlaybackState();

		// Cleared here after onRetainCustomNonConfigurationInstance set it.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is neither saving nor
		// expanding at the moment.
		if ( playlistExpandable )
		{
			if ( !Radio145024_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);	// cancels any in-progress cache sync
			syncTask = null;
		}

		// unbind and clean up audio service, also while a bind is still pending
		if ( serviceBound || bindPending )
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// remove references to our views
		titleView = null;
		// Views are dropped here so later calls look them up again with findViewById;
		// updateNowPlaying in particular writes the title only while titleView is null.
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner request does not survive the stop.
		stopRefreshAnimation();
		// Both restart from onServiceConnected after onStart binds again, the blinking only if
		// still paused.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Removes any pending progressUpdater run, which would otherwise keep rescheduling itself
		// every second while the service plays.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track info task and clears its item and the service reference before
		// the activity goes away.
		if ( pendingTask != null )
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set true when the framework asks for a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// pendingItem is only saved while a track info fetch is running; onCreate treats its
		// presence as a fetch in progress.
		if ( pendingItem != null )
			bundle.putParcelable("GettingTrackInfo", pendingItem);

		bundle.putString("LastBad7Html", lastErrorHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// TrackInfoScrollY is not written and onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( trackInfoScrollView != null )
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	private void expandPlaylist()
	{
		// Pass off playlist expanding to the playlist manager
		final Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145024_PlaylistManager.class);

		// Hands the manager a playlist shell with folder, modes and id but no tracks; the intent
		// carries the four resource array ids from which the manager fills it, and
		// SAVE_AFTER_EXPANDING asks for the result to be written to Radio145024_playlist.json.
		// Completion comes back as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145024/radio_playlist_21";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();

		Radio145024_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145024_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145024_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145024_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145024_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145024_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the spinner now, or marks it for onCreateOptionsMenu when the menu is not built
		// yet.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * list position. With both a playlist and a connected service it also runs any auto-play: a
	 * requested track first, otherwise track 0 on a fresh start.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145024));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if ( autoPlayIndex >= 0 )
			{
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so play starts when the service is stopped, or when it
				// is paused on a different playlist; paused on this same playlist, nothing starts.
				// The index is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying)
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if ( autoStartPending )
			{
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !alreadyPlaying )
					playTrack(0);
			}
			else
				return;

			// Reached only after one of the two branches ran; without a service both autoPlayIndex
			// and this flag stay set for onServiceConnected.
			autoStartPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145024");
	}

	/**
	 * Sets the current index on the activity's playlist even when no service is connected, then,
	 * when both the adapter row and the service exist, hands the service this playlist with player
	 * type 3 and starts it with the play action and the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing titleView makes the next updateNowPlaying write the service's now-playing
			// text into the title, since it only does so while titleView is null.
			titleView = null;

			// Not bound to the service yet, so bind now
			if (!serviceBound)
			{
				// Binds with the same play intent when the earlier binding has not connected.
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	/**
	 * A named preferences file for the REPEAT_MODE and PLAYLIST_MODE settings, separate from the
	 * activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, persists its enum name with a
	 * synchronous commit, and toasts msg only when it is non-empty; the options menu passes null,
	 * so it shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The mode is set on both the local playlist and the service's playlist, which may be the same
	 * object after onServiceConnected adopted the service's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Takes the local playlist's mode first, then the service's, and SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if ( mode == null )
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Reads listIndex from the activity preferences, 0 when never saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int startIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(startIndex);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION comes back when no row is completely visible, for example with an empty
			// list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// playerState and currentTrack are only written when a playlist exists.
					if (playlist != null)
					{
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

		// The share item is forced into the action bar with its icon; when sharing is off it is
		// removed.
		if (shareMenuAllowed)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keeps the refresh item only when needRefreshAction is set. A spinner requested before
		// the menu existed, recorded in startProgressWhenReady, is started now; without the item,
		// refreshMenuItem is null and the spinner calls only touch the flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This three-argument onCreateOptionsMenu belongs to the superclass and receives the
		// inflater and menu.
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
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the list position before a new expansion replaces the playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio145024");
				handled = true;
				break;

			case R.id.share:
				// Share text priority: while the service is active, its now-playing text unless it
				// is the no_track text, followed by the uri of a remote item; otherwise
				// describeItem of the local current track; and when both give nothing,
				// listening_to with the app name.
				String listeningTo = "";
				if (audioService != null && audioService.isActive())
				{
					String shoutcastTitle = audioService.getNowPlayingText();
					if (shoutcastTitle != null && shoutcastTitle.length() > 0 && !shoutcastTitle.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, shoutcastTitle);

					AudioItem nowPlaying = audioService.getCurrentItem();
					if ( nowPlaying != null && nowPlaying.isRemote() )
					{
						if ( listeningTo.length() > 0 )
							listeningTo += " ";

						listeningTo += nowPlaying.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listeningTo = describeItem(playlist.getCurrentItem());

				String shareMsg;
				if (listeningTo.length() == 0)
					shareMsg = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
				else
					shareMsg = listeningTo;

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false for the shuffle items, so the superclass also gets them
				// through the return below.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// The repeat items count as handled only when a playlist exists; otherwise they also
			// go to the superclass.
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
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);

	}   // end of onOptionsItemSelected


	/**
	 * Each entry uses the playlist index as its item id and the action as its group id, which
	 * onContextItemSelected reads back. An invalid index gives no menu at all; the track info
	 * entry, group 6, needs a real item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);	// fallback if we don't have a valid audio item to get a title from

		// The ringtone entry also needs a telephony radio, per isPhone.
		if ( ringtoneAllowed && isPhone() )
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		if ( notificationAllowed )
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if ( alarmAllowed )
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if ( shareAllowed )
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index; -1 goes to the superclass unhandled.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		Intent emailIntent;

		switch (item.getGroupId())
		{
			// Groups 1 to 3 share one path: without write-settings access the user is first asked
			// to open the settings screen, and only with it is the storage permission checked
			// before setAsRingtone runs.
			case 1:
				if ( ringtoneAllowed )
				{
					if ( canWriteSettings())
						requestPermissionAndSetRingtone(1, index);
					else
					{
						requestWriteSettingsAndSet(1, index);
					}
				}
				break;


			case 2:
				if ( notificationAllowed )
				{
					if ( canWriteSettings())
						requestPermissionAndSetRingtone(2, index);
					else
					{
						requestWriteSettingsAndSet(2, index);
					}
				}
				break;


			case 3:
				if ( alarmAllowed )
				{
					if ( canWriteSettings())
						requestPermissionAndSetRingtone(3, index);
					else
					{
						requestWriteSettingsAndSet(3, index);
					}
				}
				break;


			// Builds a plain-text share of describeItem for the selected row, falling back to
			// listening_to with the app name; a missing item or playlist gives an error toast and
			// no share.
			case 4:
				if ( shareAllowed )
				{
					emailIntent = null;
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(index);
						if (ai != null)
						{
							String listeningTo = describeItem(ai);

							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));

							emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (emailIntent != null)
						startActivity(emailIntent);
				}
				break;

			// Remembers the item and shows dialog 3, the loading dialog; onPrepareDialog starts
			// the matching fetch.
			case 6:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem(index);
					if ( ai != null )
					{
						pendingItem = ai;
						showDialog(3);
					}
				}
				break;


			// Queues a download of a downloadable, non-stream item with a pending play intent that
			// starts AudioService at this index. The play intent also carries the playlist id, the
			// manager prefix, the title when present and a second pending intent that loads
			// Radio145024_playlist.json, each pending intent under its own request code from
			// RequestCodes.
			case 11:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem(index);
					if ( ai != null && ai.isDownloadable() && !ai.type.isLiveStream() )
					{
						Intent autoPlayIntent = null;

						int requestCode = RequestCodes.nextRequestCode();	// request code of the pending intent that plays the track once it is downloaded
						PendingIntent playPendingIntent = null;

						String title = ai.title;

						autoPlayIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
						if ( playlist != null )
							autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlist.id);
						autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145024_PlaylistManager.getActionPrefix());
						if ( title != null && !title.isEmpty() )
							autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
						Intent loadIntent = Radio145024_PlaylistManager.createLoadIntent(this, "Radio145024_playlist.json");
						PendingIntent piLoadPlaylistIntent = PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0);
						autoPlayIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", piLoadPlaylistIntent);

						playPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

						if ( playPendingIntent != null )
						{
							// Queue the download; the audio service is started with the pending intent when it's done
							if ( cacheService != null )
								cacheService.enqueueDownload(ai.uri, false, true, playPendingIntent);
							else
							{
								// Without a bound cache service the same request goes to
								// AudioCacheService as a DOWNLOAD intent with autoplay on.
								Intent dlIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", ai.uri);
								dlIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(dlIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio145024");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Downloads only, with no playback afterwards, through the cache service or a DOWNLOAD
			// intent with autoplay off.
			case 12:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem(index);
					if ( ai != null && ai.isDownloadable() && !ai.type.isLiveStream() )
					{
						if ( cacheService != null )
							cacheService.download(ai.uri);
						else
						{
							Intent dlIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", ai.uri);
							dlIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if ( playlist != null && cacheService != null )
				{
					AudioItem ai = playlist.getItem(index);
					if ( ai != null )
						cacheService.cancelDownload(ai.uri);
				}
				break;

			// Groups 14 and 15 both just play the row and log the same event.
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145024");
				break;

			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145024");
				break;

			// Pause and stop, groups 16 and 17, act only when the service plays this playlist and
			// the row is its current index.
			case 16:
				if ( audioService != null && playlist != null )
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingCurrentPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				if ( audioService != null && playlist != null )
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingCurrentPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Stops playback if the row is playing, then sets the cached size of its uri to 0 and
			// redraws the list; for a row not playing only the size is reset, and only with a
			// cache service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean needListRefresh = false;
					if (playingCurrentPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setSize(playlist.getUri(index), 0);
						needListRefresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setSize(playlist.getUri(index), 0);
						needListRefresh = true;
					}

					if (needListRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy through the cache service, or by a DELETE intent to
			// AudioCacheService when none is bound.
			case 19:
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem(index);
					if ( ai != null )
					{
						if ( cacheService != null )
							cacheService.deleteCache(ai.uri);
						else
						{
							Intent delIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", ai.uri);
							startService(delIntent);
						}
					}
				}
				break;


			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group reports true, including ones whose conditions failed and did nothing.
		return true;
	}   // end of onContextItemSelected

	/**
	 * The type doubles as the permission request code, so onRequestPermissionsResult can map 1, 2
	 * and 3 back to ringtone, notification and alarm. With the permission already granted the
	 * sound is set at once and the pending pair cleared.
	 */
	private void requestPermissionAndSetRingtone(int type, int index)
	{
		pendingRequestCode = type;
		pendingRequestArg = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request only goes out after the user confirms; the
			// negative button, any other button and dismissal all clear the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio145024.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults, as when the request is interrupted, sets nothing. The pending
		// pair is cleared afterwards in every case, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Stores the pending pair and asks before opening the system write-settings screen for this
	 * package with request code 50; onActivityResult picks up from there.
	 */
	private void requestWriteSettingsAndSet(int type, int index)
	{
		pendingRequestCode = type;
		pendingRequestArg = index;

		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;
		// Below API 23 there is no runtime setting to check, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	/*
	 * Track info shown in the track info dialog
	 */

	AudioItem pendingItem;
	/**
	 * The background task fetching track info; set in onPrepareDialog, cleared when a result or
	 * error arrives, and cancelled from the loading dialog or onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Texts shown in dialog 2: title and shoutcast text come from loadTrackInfo, artist, album and
	 * year from AudioInfoTaskListener, and all survive restarts through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from loadTrackInfo until the info dialog is closed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the uri of the last stream whose metadata fetch failed with code -3 or -1; a stream
	 * equal to it gets empty info instead of a new fetch. volatile makes a write from any thread
	 * visible to the others.
	 */
	volatile String lastErrorHtml;
	int trackInfoScrollY;


	/**
	 * Clears the pending task and item at once, then does its work on the main thread through
	 * handler: removes the loading dialog, fills the title, shoutcast and description texts, and
	 * shows dialog 2.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// info is compared by identity with ShoutcastInfo.empty(). With item title
					// "Station" and song "Song", the title becomes "Station", two line separators,
					// then "Song"; the shoutcast text holds status, listeners, peak, maximum and
					// bitrate on five lines with no trailing separator.
					if ( info != null && info != ShoutcastInfo.empty() )
					{
						String nl = System.getProperty("line.separator");
						String sc = "";

						if ( info.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle =  item.title;

						sc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						sc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
						sc += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
						sc += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
						sc += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = sc;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A null info means the caller has set the tag fields (asset or file tags).
					if ( info != null )
					{
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoDescription = item.description;

					// Each new info opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Tells whether a stream should be fetched: true for a non-null url other than the last failed
	 * one.
	 */
	private boolean isNewStatus(String url)
	{
		return (url != null && !url.equals(lastErrorHtml));
	}

	/** Tells the person why the track info could not be shown. */
	void showErrorMessage(int messageId)
	{
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Dialogs 3 and 2 are created once and reused by showDialog; removeDialog(3) in the callbacks
	 * forces a new progress dialog next time, and onPrepareDialog refills dialog 2 before every
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progress;

		switch(id)
		{
			case 3:	// loading track info
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the loading dialog cancels the running fetch and forgets the item;
				// with no task running it does nothing.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if ( pendingTask != null )
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:	// track info
				// The inflated view is stored in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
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
		super.onPrepareDialog(id, dialog);

		// Each of artist, album, year, shoutcast and description shows its heading, divider and
		// text only when its string is non-empty, and hides all three otherwise; a missing title
		// shows the track_has_no_title text.
		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView tv;
				View header;
				View divider;

				tv = trackInfoView.findViewById(R.id.title_text);
				if ( tv != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				header = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( header != null )
						header.setVisibility(View.VISIBLE);
					if ( divider != null )
						divider.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( header != null )
						header.setVisibility(View.GONE);
					if ( divider != null )
						divider.setVisibility(View.GONE);
					if ( tv != null )
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( header != null )
						header.setVisibility(View.VISIBLE);
					if ( divider != null )
						divider.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( header != null )
						header.setVisibility(View.GONE);
					if ( divider != null )
						divider.setVisibility(View.GONE);
					if ( tv != null )
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( header != null )
						header.setVisibility(View.VISIBLE);
					if ( divider != null )
						divider.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( header != null )
						header.setVisibility(View.GONE);
					if ( divider != null )
						divider.setVisibility(View.GONE);
					if ( tv != null )
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( header != null )
						header.setVisibility(View.VISIBLE);
					if ( divider != null )
						divider.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( header != null )
						header.setVisibility(View.GONE);
					if ( divider != null )
						divider.setVisibility(View.GONE);
					if ( tv != null )
						tv.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( header != null )
						header.setVisibility(View.VISIBLE);
					if ( divider != null )
						divider.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							// Posted so the saved offset is applied after the dialog has laid out
							// its content.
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
					if ( header != null )
						header.setVisibility(View.GONE);
					if ( divider != null )
						divider.setVisibility(View.GONE);
					if ( tv != null )
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if ( id == 3 )
		{
			// Dialog 3 starts the fetch that fits the item: a live stream goes to
			// MetadataFetchTask unless it just failed, an asset to AssetInfoTask with an opened
			// file descriptor, anything else to StreamInfoTask with its uri. Each result ends in
			// loadTrackInfo or an error toast.
			final AudioItem ai = pendingItem;
			if ( ai != null )
			{
				if ( ai.type.isLiveStream() )
				{
					if ( isNewStatus(ai.uri) )
					{
						pendingItem = ai;
						NetworkInfoTaskListener listener = new Radio145024.NetworkInfoTaskListener(Radio145024.this, ai);
						MetadataFetchTask downloader = new MetadataFetchTask(listener);
						pendingTask = downloader;
						downloader.execute(new String[]{ai.uri});
					}
					else
						loadTrackInfo(ai, ShoutcastInfo.empty());
				}
				else
				{
					pendingItem = ai;

					AudioInfoTaskListener listener = new AudioInfoTaskListener(this, ai);

					if ( ai.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							String assetName = ai.uri;
							// Assets live under the playlist folder: folder
							// "Radio145024/radio_playlist_21" and uri "a.mp3" give
							// "Radio145024/radio_playlist_21/a.mp3"; an empty or null folder
							// leaves the uri alone.
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null && !"".equals(folder) )
								assetName = folder + "/" + assetName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						}
						catch (IOException e)
						{
							// openFd failing, for example for a missing asset, clears the pending
							// state and replaces the loading dialog with an error toast on the
							// main thread.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										showErrorMessage(R.string.error_getting_track_info_could_not_find_asset);
										isNewStatus(ai.uri);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{ai.uri});
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the loading dialog is
				// closed with an error.
				if ( handler != null )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							showErrorMessage(R.string.error_getting_track_info);
						}
					});
				}
			}
		}
	}

	/**
	 * Static nested class holding the activity explicitly; it receives stream metadata for one
	 * item and reports back through the activity's fields and handler.
	 */
	private static class NetworkInfoTaskListener implements MetadataFetchTask.DownloadListener
	{
		Radio145024 loader;
		AudioItem pendingItem;

		NetworkInfoTaskListener(Radio145024 loader, AudioItem pendingItem)
		{
			this.loader = loader;
			this.pendingItem = pendingItem;
		}

		@Override
		public final void onError(String url, int code)
		{
			// Only codes -3 and -1 mark the url as failed for isNewStatus; other codes leave
			// lastErrorHtml alone. The dialog work is posted to the activity's handler.
			if (code == -3 || code == -1) loader.lastErrorHtml = url;
			loader.pendingTask = null;
			loader.pendingItem = null;
			if (loader.handler != null)
			{
				loader.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						loader.removeDialog(3);
						loader.showErrorMessage(R.string.error_getting_streaming_track_info);
						loader.isNewStatus(pendingItem.uri);
					}
				});
			}
		}

		public final void onJobCanceled()
		{
		}

		@Override
		public final void onResolved(ShoutcastInfo info)
		{
			// A successful fetch goes straight to loadTrackInfo, which does its own posting to the
			// main thread.
			loader.loadTrackInfo(pendingItem, info);
		}
	}

	/**
	 * Receives tag data for a non-stream item, from either AssetInfoTask or StreamInfoTask.
	 */
	private static class AudioInfoTaskListener implements TrackInfoListener
	{
		Radio145024 loader;
		AudioItem pendingItem;

		AudioInfoTaskListener(Radio145024 loader, AudioItem pendingItem)
		{
			this.loader = loader;
			this.pendingItem = pendingItem;
		}

		public final void onJobError(Exception ex)
		{
			ex.printStackTrace();
			loader.pendingTask = null;
			loader.pendingItem = null;
			if (loader.handler != null)
			{
				loader.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						loader.removeDialog(3);
						loader.showErrorMessage(R.string.error_getting_track_info_id3_tag_data);
						loader.isNewStatus(pendingItem.uri);
					}
				});
			}
		}

		public final void onJobCanceled()
		{
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// A null result still shows the dialog, with the item title and empty artist, album
			// and year.
			if ( info == null )
				info = new TrackInfo(pendingItem.title, "", "", "");

			loader.trackInfoTitle = info.title;
			loader.trackInfoArtist = info.artist;
			loader.trackInfoAlbum = info.album;
			loader.trackInfoYear = info.year;

			// Passes null info so loadTrackInfo keeps the tag fields just set and leaves the
			// shoutcast text empty.
			loader.loadTrackInfo(pendingItem, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, granted write access resumes the pending request through the
		// storage permission step; otherwise the pending pair is dropped.
		if (requestCode == 50)	// returning from the write settings screen
		{
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
					requestPermissionAndSetRingtone(pendingRequestCode, pendingRequestArg);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone.
	 */
	private boolean isPhone()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)	// in case of wifi only ...
				return false;
		}

		return true;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone; the storage and stream failures name the sound type in their toast.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type, and its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int which, int type)
	{
		// No external storage? Abort with error message
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(which))
				item = playlist.getItem(which);

			if (item != null)
			{
				// Live streams can't be used as sounds
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value; setAsRingtone only passes those three.
	 */
	private String getTypeName(int type)
	{
		String typeName = "";

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return typeName;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only the fully mounted state counts; read-only media, for instance, does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)". A URL item gets " " plus
	 * its uri appended. Without a title the uri alone is used. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem ai)
	{
		String description = "";
		if (ai != null)
		{
			// Simple - we have the title
			String title = ai.title;
			if (title != null && title.length() > 0)
			{
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// More examples: artist "A" and year "2001" give "Song (A, 2001)"; year alone
				// gives "Song (2001)"; with no artist, album or year no parentheses are added.
				if ( hasArtist || hasAlbum || hasYear )
				{
					title += " (";
					if ( hasArtist )
					{
						title += artist;
						if ( hasAlbum )
							title += ", " + album;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasAlbum )
					{
						title += album;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasYear )
						title += year;
					title += ")";
				}

				if ( ai.isRemote() )
				{
					if ( title.length() > 0 )
						title += " ";
					title += ai.uri;
				}

				description = title;
			}
			else
			{
				// No title, fall back to the location
				String uri = ai.uri;
				if (uri != null && uri.length() > 0)
					description = ai.uri;
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Play hands the service this playlist and plays the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145024");
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if ( id == R.id.prev )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					Intent previousTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousTrackIntent);
				}
				else if ( playlist != null )
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if ( playlist != null )
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cache and the audio service
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, cache service and audio service the task reads;
		 * doInBackground and onPostExecute dereference it without a check, so it must be set
		 * before execute.
		 */
		Radio145024 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks the playlist once, stopping early when cancelled, and returns whether any cache
		 * entry changed so onPostExecute knows to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheUIRequiresRefresh = false;

			// Needs both a playlist and a bound cache service; otherwise nothing is checked and
			// false is returned.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					AudioItem nowPlaying = null;
					// When the service plays another playlist, nowPlaying is AudioItem.empty(),
					// and the playing-item step below is skipped.
					boolean playingMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if (playingMyPlaylist)
						nowPlaying = activity.audioService.getCurrentItem();
					else
						nowPlaying = AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;

						String fromUri = ai.uri;
						boolean isNowPlayingItem = ai.isSameAs(nowPlaying);

						if (activity.cacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);

							// The file check fails whenever caching is disabled or the entry has
							// no file name, so with the cache switched off every cached entry
							// loses its flag.
							if (cacheItem.cached)
							{
								boolean successful;
								if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									successful = (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
								else
									successful = false;

								if (!successful)    // cached file is gone, so unlock the item
								{
									activity.cacheService.setFlag(fromUri, false);
									cacheUIRequiresRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry not yet flagged as cached is flagged when its
								// file exists and reset to NONE when not; either way the list is
								// redrawn.
								boolean successful;
								if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									successful = (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
								else
									successful = false;

								if (successful)
									activity.cacheService.setFlag(fromUri, true);
								else
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

								cacheUIRequiresRefresh = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued items are downloaded only when
							// CacheSettings.isAutoDownloadEnabled() is true, and only if downloadable
							// and not a stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (ai.isDownloadable() && !ai.type.isLiveStream())
									activity.cacheService.download(ai.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingMyPlaylist || !isNowPlayingItem ))
							{
								// An entry still marked PLAYING or STREAMING that is not the
								// service's current item on this playlist is set to STOPPED.
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								cacheUIRequiresRefresh = true;
							}
						}

						// Then the playing item: its cache state follows the audio service
						if (playingMyPlaylist && isNowPlayingItem)
						{
							// The current item's state is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left alone
							// otherwise.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								cacheUIRequiresRefresh = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								cacheUIRequiresRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; playing states are not
					// touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;

						String fromUri = ai.uri;

						if (activity.cacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);

							if (cacheItem.cached)
							{
								boolean successful;
								if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									successful = (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
								else
									successful = false;

								if (!successful)
								{
									activity.cacheService.setFlag(fromUri, false);
									cacheUIRequiresRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean successful;
								if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									successful = (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
								else
									successful = false;

								if (successful)
									activity.cacheService.setFlag(fromUri, true);
								else
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

								cacheUIRequiresRefresh = true;
							}
						}
					}
				}
			}

			return cacheUIRequiresRefresh;
		}   // end of doInBackground

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground; a cancelled task or a missing list
			// view skips the redraw.
			Boolean cacheDownloaded = (Boolean)result;

			if (!isCancelled())
			{
				if (cacheDownloaded && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}   // end of onPostExecute
	}   // end of class CacheSyncTask

	// Audio service stuff
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. Most users fall back to intents for AudioCacheService when it
	 * is null; cancelling a download and resetting sizes need it.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Shows the position, or 0:00 when the service reports -1, and re-posts itself after 1000 ms
	 * while the service plays, so the clock ticks once a second until playback stops or onStop
	 * removes it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int progress = audioService.getPosition();
					if (progress != -1)
						setTimeText(TimeFormatter.format(progress));
					else
						setTimeText("0:00");

					// Without a seek bar the next run is scheduled through the time view instead.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Takes the service from the binder's serviceReference.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			serviceBound = true;

			updateNowPlaying();
			// A paused service on this playlist restarts the blinking clock that onStop stopped.
			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours; a service playlist
				// with the same id is adopted instead, so activity and service then share one
				// object and the list shows the service's position. A different playlist on the
				// service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Mirrors the auto-play in refreshAdapter, for when the playlist was ready before
				// the service connected, with the same service state check.
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same start rule as refreshAdapter: stopped, or paused on another playlist. Both
				// flags are cleared afterwards, so whichever of refreshAdapter and this finds
				// playlist and service ready first does the auto-play, once.
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !alreadyPlaying;
				if ( autoPlayIndex >= 0 )
				{
					if ( canStart )
						Radio145024.this.playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoStartPending = false;
				}
				else if ( autoStartPending )
				{
					if ( canStart )
						Radio145024.this.playTrack(0);
					autoStartPending = false;
				}
			}
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean autoStartPending;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Selects the shared audio_cache.dat and then merges this activity's
			// Radio145024_cache.dat into it, in that order.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio145024_cache.dat");
		}   // end of onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			pendingCacheTask = null;
		}
	};

	// UI gizmos and info
	private TextView currentTimeView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner when it sees it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Each tick flips the time view between visible and invisible, so the clock blinks while
	 * paused; callers that stop the timer set the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (Radio145024.this.timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				Radio145024.this.timeBlinkVisible = !Radio145024.this.timeBlinkVisible;
			}
		}
	});

	private boolean timeBlinkVisible;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();
	private MetadataLoader pendingCacheTask;
	private int screenRotationIndex = -1;
	/**
	 * Track to auto-play once playlist and service are both ready; -1 means none.
	 */
	private int autoPlayIndex = -1;


	// Audio receiver
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this activity's playlist.
			boolean ourPlayback = isPlayingCurrentPlaylist();
			if (!ourPlayback)
				return;

			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

				// valueOf needs STATE to hold a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state)
				{
					// Stopped resets seek bar and clock, shows the play button, stops blinking,
					// and blanks the title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if ( seekBar != null )
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
							setTitleText("");
						break;
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ( seekBar != null )
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Playing goes through updateNowPlaying, which also starts the once-a-second
					// progress updates.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}

				// Every state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action))
			{
				// SEEK_POSITION defaults to 0 when missing.
				if ( seekBar != null )
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track text. While the service is stopped, a real
				// title is replaced by an empty one if the current status is something other than
				// the no_track text.
				if ( text == null || text.length() == 0 )
					text = getString(R.string.no_track);
				else if ( audioService != null )
				{
					if (audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				String errMsg = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errMsg != null)
					setTitleText(errMsg);
			}
		}	// end of onReceive
	}   // end of class AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}   // end of class AudioCacheServiceReceiver

	// Ringtone receiver
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both result actions are received without any visible response here.
			String action = intent.getAction();

			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}   // end of class SetRingtoneReceiver

	// Playlist manager receiver
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();

			if ( "com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// keepPlaying is decided against the old playlist before it is swapped: true when
				// the service has no playlist or plays one with the same id.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is reset to OFF on every loaded list, while shuffle carries over from the
				// playlist being replaced.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Radio145024_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null )
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylists runs first so the service's current track and state are in
					// the new list before refreshAdapter and savePlaylist use it.
					mergePlaylists();

					refreshAdapter();
					savePlaylist();

					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ( "com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
				expandPlaylist();
			else if ( "com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same steps as PLAYLIST_LOADED without the save, since the expand request asked
				// the manager to save; the spinner stops even when no playlist came back.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Radio145024_PlaylistManager.getCurrentPlaylist();

				if ( expanded != null )
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists();

					refreshAdapter();

					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ( "com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusString = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if ( statusString != null )
				{
					// valueOf throws on an unknown name, so STATUS must be a CacheState name.
					CacheState status = CacheState.valueOf(statusString);
					switch ( status )
					{
						// Only an expansion error needs work here: it stops the spinner.
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate and saved with the instance state; it decides whether the refresh menu item
	 * is kept.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text put in the title, kept for the instance state and for the no_track comparisons
	 * in the receiver.
	 */
	private String statusText;
	private boolean playlistExpandable;

	// Carries the service's current track and state over to a newly loaded or expanded playlist, then hands it to the service
	private void mergePlaylists()
	{
		// Does nothing without both a service and a playlist. When the service's playlist matches
		// the new one, only its player state is copied before the handover.
		if ( audioService != null && playlist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.ensureInitialized();
				if ( !servicePlaylist.matches(playlist) )
				{
					// The service is playing some other list; leave it alone
					if ( !servicePlaylist.isSamePlaylist(playlist) )
						return;

					// The service's index is reused only when it still points at the service's
					// current item; otherwise that item is searched in the new list, by item and
					// then by uri. A miss leaves the new list's index unchanged.
					int mergePoint = servicePlaylist.getCurrentIndex();
					if ( mergePoint == -1 || !AudioItem.areSame(servicePlaylist.getItem(mergePoint), audioService.getCurrentItem()) )
					{
						// Find the service's current track in the new list, by item first, then by location
						AudioItem ai = audioService.getCurrentItem();
						if ( ai != null )
						{
							mergePoint = playlist.indexOf(ai);
							if ( mergePoint == -1 )
								mergePoint = playlist.indexOf(ai.uri);
						}
						else
							mergePoint = -1;
					}

					if ( playlist.isValidIndex(mergePoint) )
						playlist.setCurrentIndex(mergePoint);
				}

				playlist.playerState = audioService.getState();
			}

			// The service gets the new list when it had none or had one with the same id; a
			// service playing another list returned earlier.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}


	private void startRefreshAnimation()
	{
		// With the menu built, the refresh item turns into an indeterminate progress view.
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

		startProgressWhenReady = false;
	}

	/**
	 * Updates only when the service plays this playlist. The title is written only while titleView
	 * is null; the clock and buttons on every call.
	 */
	private void updateNowPlaying()
	{
		boolean ourPlayback = audioService != null && isPlayingCurrentPlaylist();
		if (!ourPlayback)
			return;

		if (audioService.isActive())
		{
			if ( titleView == null )
				setTitleText(audioService.getNowPlayingText());

			int progress = audioService.getPosition();
			if (progress != -1)
				setTimeText(TimeFormatter.format(progress));
			else
				setTimeText("0:00");

			// Removing before posting keeps a single pending progressUpdater, however often this
			// runs.
			if ( audioService.isPlaying() && currentTimeView != null )
			{
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
			setTimeText("0:00");
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
	 * expands the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Have the playlist manager load the saved playlist if it's not older than maxAgeMilliseconds
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.action.LOAD", null, this, Radio145024_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145024_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.action.SAVE", null, this, Radio145024_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145024_playlist.json");
		// The playlist is handed to the manager as its current one before the save request starts.
		Radio145024_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a service, a local playlist, and isSamePlaylist reporting the service's
		// playlist as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for this playlist: exactly one of play and pause is visible, pause
		// while this list plays.
		boolean playable = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if ( playButton != null )
		{
			if ( playable )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			if (playable)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null )
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTimeText(String text)
	{
		// The view is found on first use and kept; text for a missing view is dropped.
		if ( currentTimeView == null )
			currentTimeView = findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(text);
	}

	private void setTitleText( String text)
	{
		// statusText is updated even when no title view exists, so the saved state and the
		// receiver's comparisons still see the latest text.
		statusText = text;

		if ( titleView == null )
			titleView = findViewById(R.id.track_title);
		if ( titleView != null )
			titleView.setText(text);
	}
}
