/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * Radio145121_PlaylistManager to load or expand it; the manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, which replaces the playlist field and keeps the service's
 * copy in step. onStart binds the service and registers the three receivers, and onStop undoes all
 * of it, so broadcasts are only handled while the activity is started. The service connection and
 * updatePlaylistView share the autoPlayTrackIndex and needsInitialPlay flags, and whichever first
 * sees both a playlist and a service starts playback. Context menu entries chain track-info
 * dialogs, runtime permissions and the WRITE_SETTINGS screen before acting on a track.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows.
 */
public class Radio145121 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * The override does not call super, so whatever the base class does when the user leaves the
	 * app does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Do nothing.
	}

	/**
	 * These overrides configure the base activity: toolbar shown, not a detail screen, no custom
	 * window color handling.
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }

	// Implement ability to check if parent Activity is supposed to be
	// reachable by Up navigation.
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		// Up-navigation reachability is delegated to a helper shared by all instances through the
		// static field.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The base class gets the candidate parent activity class names from this string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145121_activity_title);
	}

	@Override
	protected void setContentView(){
		// The audio_main layout holds the music_controls ViewStub that onCreate swaps for
		// radio_controls.
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means the station has not been resolved yet; onCreate fills it from AppConfig only while
	 * it is still -1, so a subclass value set earlier is kept.
	 */
	protected int stationId = -1;

	private LocalBroadcastManager broadcastManager;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance = false;
	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is returned.
	 */
	private int rotation = -1;

	/**
	 * These flags decide which context menu entries exist. None of them is reassigned here, so
	 * with these values a row's menu offers only track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Controls whether the share action appears in the options menu or is removed from it.
	 */
	private boolean shareOptionEnabled = true;

	/**
	 * Created while the activity is constructed on the main thread, so posting to it moves dialog
	 * work from task callbacks back to the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager must exist before onStart registers receivers with it and before onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145121_activity_title);

		// View.NO_ID keeps the inflated root's own id. If inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub is inflated, because their ids live in the
		// radio_controls layout; a lookup before that would return null.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout is expected to contain the recycler; the calls that follow dereference
		// playlistView without a null check.
		playlistView = findViewById(R.id.recycler);

		// Set the LayoutManager that this RecyclerView will use.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Get the theme index.
		if (stationId == -1)
			stationId = AppConfig.getStationId(this);

		// The local flag is true when a track-info dialog was open or a fetch was pending before
		// recreation; it decides the cache age passed to loadPlaylist below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			// Each key read here is written by onSaveInstanceState; a missing boolean comes back
			// false and a missing string null.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastErrorPage = savedInstanceState.getString("LastBad7Html");
			// A non-null pending track means a track-info fetch was running when the activity was
			// destroyed, so the dialog is treated as still showing.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applying the saved title also restores statusText, which the Stopped and
			// now-playing handlers compare against the no_track string.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The auto-play extra is read only on a fresh launch, so a rotation does not replay
			// the track that the launching intent requested.
			if (savedInstanceState == null)
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Initial playback is wanted only on a fresh launch that did not come from the
		// notification; the flag is consumed by updatePlaylistView or the service connection.
		needsInitialPlay = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, a second request is not sent; the
		// running one will broadcast its result to this activity.
		if (!Radio145121_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist is expandable is decided from the track type and file arrays,
			// before any playlist object exists.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio145121_track_types,
					R.array.Radio145121_track_files);

			if (playlistExpandable) {
				// This playlist is expandable, so the user can update it through the
				// refresh option on the options menu.
				needRefreshAction = true;
				// Load and expand the playlist.
				long cacheExpirationMs = 0;
				// With no track-info dialog the cached playlist may be up to 24 * 60 * 60 * 1000 =
				// 86,400,000 ms old; while a dialog is being restored the value stays 0.
				if (!this.showingTrackInfo && !showingTrackInfo)
					cacheExpirationMs = 24L * 60L * 60L * 1000L;
				// The load result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
				// makes PlaylistManagerReceiver fall back to expandPlaylist.
				loadPlaylist(cacheExpirationMs);
			}
			else {
				// This playlist is static, so it is built directly from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The asset folder is the same string expandPlaylist uses and the one the asset
				// track-info path falls back to when no playlist exists.
				builder.folder = "Radio145121/radio_playlist_36";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Radio145121_track_files,
						R.array.Radio145121_track_titles,
						R.array.Radio145121_track_descriptions,
						R.array.Radio145121_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is used as the playlist id, the same id expandPlaylist assigns,
				// so both routes produce playlists with matching ids.
				resourceBuilder.playlistId = this.getClass().getName();
				// The static playlist is built synchronously on this path, so the list can be
				// filled at once without any manager broadcast.
				playlist = resourceBuilder.build();

				// Set the list data.
				updatePlaylistView();
			}
		}
		else {
			// On recreation both flags were already restored from the bundle, so they are
			// recomputed only on a fresh launch.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Radio145121_track_types,
						R.array.Radio145121_track_files);
				playlistExpandable = needRefreshAction;
			}

			// The Playlist Manager is already expanding this playlist, so show the
			// in-progress indicator.
			if (Radio145121_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentView = findViewById(R.id.contentAdLayout);
		// The same ad load is repeated from onDelayedAdLoad.
		AdManager.loadAd(this, adContentView);

		// Determine if screen is rotated.
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Color.WHITE tells applyToolbarColor to take the accent from the toolbar theme instead of
		// a palette swatch.
		applyToolbarColor(Color.WHITE);
	}

	private int toolbarColor;
	private int accentColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * Picks the accent color and tints the play, pause and stop icons and the title and time texts
	 * with it. WHITE means use the toolbar theme's primary color; if the theme attribute does not
	 * resolve, the previous accentColor is kept. Any other value is used as the accent directly.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == Color.WHITE) {
			final int attr = R.attr.toolbar_theme;
			int themeId = ThemeUtils.getThemeResId(this, attr);
			if (themeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}

		}
		else
			accentColor = swatchColor;

		toolbarTextColor = accentColor;
		final int attr = R.attr.toolbar_theme;
		int themeId = ThemeUtils.getThemeResId(this, attr);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A WHITE swatch leaves the controls background untouched; the accent argument then
		// decides the tint, with WHITE again meaning the theme primary color.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			// The stub is removed once inflated, so this lookup succeeds only if a view in the
			// inflated layout carries the music_controls id.
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(accentColor);
	}

	private static String getEventName() {
		// Lower-casing "Radio" gives the name "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// Determine the player type.
		streamType = PodcastPreferences.getPlaybackMode(this);

		// Create the bound service.
		if (!serviceBound && !bindingInProgress) {
			// The flag is set before bindService so a second onStart, or playTrack, does not bind
			// again while the connection is pending; onStop clears it.
			bindingInProgress = true;

			// Start the service.
			Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; audioServiceConnection receives the
			// binder asynchronously, after onStart has returned.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the audio broadcast receiver and add intents to it.
		if (audioServiceReceiver == null) {
			// These receivers are registered with LocalBroadcastManager, so only broadcasts sent
			// inside this app process reach them.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the audio service receiver.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Create the set ringtone receiver and add intents to it.
		if (ringtoneReceiver == null) {
			// Results of SetRingtoneService arrive on this receiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the set ringtone receiver.
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Create the playlist manager broadcast receiver and add intents to it.
		if (playlistReceiver == null) {
			// Results of the LOAD, SAVE and EXPAND requests this activity sends to the playlist
			// manager arrive on this receiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create the playlist manager receiver.
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// audioService is cleared only in onDestroy, so on a restart this refresh can use the
		// service object from the previous binding before the new connection arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart () {
		super.onRestart();

		// Receivers are unregistered while stopped, so a load or expansion that finished in the
		// background is picked up here from the manager's stored status.
		if (playlistExpandable) {
			AdManager.refresh();

			// Check whether the Playlist Manager has already expanded or saved the playlist.
			CacheState status = Radio145121_PlaylistManager.readStatus(this);
			// An EXPANDED status starts another expansion, while SAVED reloads from the cache file
			// with the 86,400,000 ms age limit.
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			}
			else if (status == CacheState.SAVED) {
				// Reload the playlist from cache.
				long cacheExpirationMs = 24L * 60L * 60L * 1000L;
				loadPlaylist(cacheExpirationMs);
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
		// The first fully visible row, plus the playlist's player state and current index, are
		// written to the activity preferences each time the activity pauses.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContentView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContentView);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is written to its cache file on every stop, except when the manager is
		// already saving or expanding it.
		if (playlistExpandable && !Radio145121_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbinding also covers a bind that has not connected yet; both flags are reset so the
		// next onStart binds again.
		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// Each receiver is nulled after unregistering because onStart registers only when the
		// field is null.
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

		// Dropping the cached views forces fresh lookups; a null trackTitleView also makes
		// updatePlaybackUi fetch the now-playing text again.
		trackTitleView = null;
		seekBar = null;
		// The progress loop and the pause blink are stopped so neither keeps touching views while
		// the activity is hidden.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		if (blinkRunner != null)
			blinkRunner.stop();

		// Also clears startProgressWhenReady, so a recreated menu does not restart the progress
		// indicator.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancelling the running fetch and dropping the pending item keeps a late result from
		// posting dialog work to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key here is read back in onCreate; the scroll offset is stored only while the
		// track-info dialog is visible, otherwise onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastErrorPage);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set when the playlist comes from the playlist manager rather than being built from
	 * resources; it gates saving in onStop and cache checks in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True until a first track has been started, or declined, after a fresh launch; see
	 * updatePlaylistView and the service connection.
	 */
	private boolean needsInitialPlay;

	/**
	 * Hands the manager a playlist carrying only settings, since no resource tracks are added to
	 * this builder, and sends the track resources as array resource ids in the EXPAND intent. The
	 * manager saves after expanding and reports PLAYLIST_EXPANDED, whose handler hides the
	 * progress indicator shown here.
	 */
	private void expandPlaylist() {
		// Now send an intent to the playlist manager to expand this playlist in
		// the background.
		Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio145121_PlaylistManager.class);

		// Set the current playlist.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio145121/radio_playlist_36";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.playlistId = this.getClass().getName();

		// The playlist is passed through a static setter on the manager class rather than as an
		// intent extra, so it must be set before startService.
		Radio145121_PlaylistManager.setCurrentPlaylist(builder.build());

		// Populate the other intent values.
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio145121_track_files);
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio145121_track_titles);
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio145121_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio145121_track_types);
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145121_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service.
		this.startService(serviceIntent);

		// Show the in-progress indicator.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first call and afterwards swaps its playlist, then restores the saved
	 * scroll row. Playback starts only when the service is stopped, or paused on a different
	 * playlist. With autoPlayTrackIndex 2 and a stopped service, track 2 plays and the index
	 * resets to -1; with the service paused on this same playlist nothing plays, but the index is
	 * still reset.
	 */
	private void updatePlaylistView() {
		if (playlistView == null)
			return;

		// Update the RecyclerView with the new item list.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio145121));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		// With no playlist or no service yet, neither flag is consumed, so the service connection
		// can make the same decision once it connects.
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrackIndex >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && samePlaylist == false))
					playTrack(autoPlayTrackIndex);

				autoPlayTrackIndex = -1;
			}
			else if (needsInitialPlay) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && samePlaylist == false))
					playTrack(0);
			}
			else
				return;

			needsInitialPlay = false;
		}
	}


	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the -1 RecyclerView reports for a row that is no longer laid
		// out, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145121");
	}

	/**
	 * Sets the current index on the activity's playlist, then asks the service to play that index.
	 * Nothing is sent when the adapter is missing, the index has no item, or the service is not
	 * bound, but the index change stays.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Reads the item from the adapter rather than the playlist field; the two hold the same
		// playlist after updatePlaylistView or the service connection.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Send the Play intent.
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, Radio145121.this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Force the track title to be refreshed.
			trackTitleView = null;

			// When the service is not bound, the play intent doubles as the bind intent and the UI
			// is refreshed from onServiceConnected; otherwise it is refreshed at once.
			if (!serviceBound) {
				bindingInProgress = true;
				// Bind to the service.
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Repeat and shuffle modes are stored here by enum name under REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, persists its name with a
	 * synchronous commit, and toasts only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both the activity's playlist and the service's playlist get the mode, since after a playlist
	 * reload they can be different objects.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The activity's playlist wins, then the service's mode, and SEQUENTIAL is used when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null)
			mode = playlist != null
					? playlist.shuffleMode
					: (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		return mode;
	}

	/**
	 * getPreferences uses a file private to this activity class; with no saved value the list
	 * scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		// When the activity gets created, it should restore the position in the list.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Set the item list position.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Get the current scroll position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save the current list index.
					editor.putInt("listIndex", listIndex);
					// Save the current playlist state, if available.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Commit the changes.
					editor.commit();
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// / Menu items
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu is first built after onCreate, so showRefreshAction calls made earlier
		// only set startProgressWhenReady; this method then applies the progress view once
		// refreshMenuItem exists.
		MenuInflater inflater = getMenuInflater();
		// Create the options menu.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareOptionEnabled) {
			// Show the share menu item if enabled.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem stays null when the refresh item is removed, which turns
		// showRefreshAction into a deferred request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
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
		// The shuffle cases leave handled false, so those items are also passed to the superclass;
		// the repeat cases count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			// The scroll row is saved first so the expanded playlist, when it arrives, can reopen
			// at the same row through updatePlaylistView.
			case R.id.refresh:
				handled = true;
				// Save the scroll position for after playlist is refreshed.
				saveScrollPosition();
			{
				// Refresh the list.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio145121");
			}
			break;
			case R.id.stop:
				handled = true;
				// Stop the service, if it's running.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Radio145121.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			// This entry always answers with the no-current-track toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			// While the service is active, the now-playing text is formatted with listening_to
			// unless it equals the no_track string, and a remote item's URI is appended after a
			// space. With an empty title the URI alone is shared, unformatted. Otherwise
			// buildNowPlayingText describes the playlist's current item, and an empty result falls
			// back to the app name.
			case R.id.share: {
				handled = true;
				String shareText = "";

				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0)
								shareText += " ";
							shareText += currentItem.uri;
						}
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
					shareText = buildNowPlayingText(playlist.getCurrentItem());

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this activity's
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService == null || playlist == null
				? false
				: playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry's item id carries the row index and its group id selects the action; this method
	 * adds groups 1, 2, 3, 4 and 6, and onContextItemSelected dispatches on the group.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null)
			return;

		if (playlist.isValidIndex(index) == false)
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires telephony hardware, the same check setRingtoneFromItem
		// repeats.
		if (ringtoneAllowed && hasTelephony()){
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed){
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed){
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index comes back as the item id; -1 goes straight to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Groups 1 to 3 run the same chain: WRITE_SETTINGS first, through the system
					// settings screen if needed, then the storage permission, and finally
					// setRingtoneFromItem with the matching ringtone type.
					if (ringtoneAllowed){
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						}
						else{
							requestWriteSettingsPermission(1, index);
						}
					}
				}
				break;
				case 2: {
					if (notificationAllowed){
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						}
						else{
							requestWriteSettingsPermission(2, index);
						}
					}
				}
				break;
				case 3: {
					if (alarmAllowed){
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						}
						else{
							requestWriteSettingsPermission(3, index);
						}
					}
				}
				break;
				// Shares the selected row, not the playing track; an item with no title and no URI
				// falls back to the app name.
				case 4: {
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
				}
				break;
				// Only records the item and shows the progress dialog; onPrepareDialog for dialog
				// 3 starts the actual fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				// Downloads the track and plays it afterwards: the PLAY intent is wrapped in a
				// PendingIntent for the cache service to fire once the file is cached, and it
				// carries a second PendingIntent that reloads the playlist from its cache file.
				// The two request codes differ so the two PendingIntents stay distinct.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Prepare the play intent that the audio cache sends once the file is cached.
								int requestCode = RequestCodes.nextRequestCode();

								Playlist playlist = this.playlist;
								String title = audioItem.title;

								Intent serviceIntent =
										new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
												null, Radio145121.this, AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
								if (playlist != null)
									serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlist.id);
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145121_PlaylistManager.getActionPrefix());
								if (title != null && title.isEmpty() == false)
									serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
								// Set up an intent to load the playlist.
								Intent loadIntent = Radio145121_PlaylistManager.createLoadIntent(this, "Radio145121_playlist.json");
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.nextRequestCode(),
												loadIntent, 0));

								// Create the pending intent to send to the audio cache service.
								PendingIntent mPendingIntent =
										PendingIntent.getService(this,
												requestCode,
												serviceIntent,
												0);
								if (mPendingIntent != null) {
									// A bound cache service takes the request directly; otherwise
									// the same request travels as a DOWNLOAD intent with AUTOPLAY
									// true.
									if (audioCacheService != null) {
										// The audio cache is bound.
										audioCacheService.enqueueDownload(audioItem.uri, false, true, mPendingIntent);
									} else {
										// The audio cache is not bound.
										serviceIntent =
												new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", mPendingIntent);
										startService(serviceIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio145121");
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
				// Same download as above but with AUTOPLAY false and no play intent.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// The audio cache is bound.
								audioCacheService.download(audioItem.uri);
							} else {
								// The audio cache is not bound.
								Intent serviceIntent =
										new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
				// Cancelling needs the bound cache service; nothing happens without it.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				case 14: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145121");
				}
				break;
				case 15: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145121");
				}
				break;
				// Pause and stop are only sent when the service is on this playlist and the index
				// is valid.
				case 16: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isValidIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
									Radio145121.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				case 17: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isValidIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null,
									Radio145121.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				// Sets the item's cache size to 0 and refreshes the list; if the service is
				// playing this playlist, playback is stopped first.
				case 18: {
					boolean cacheCleared = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setSize(playlist.getUri(index), 0);
							cacheCleared = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(index), 0);
								cacheCleared = true;
							}
						}

						if (cacheCleared) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				// Deletes the item's cached file, directly when the cache service is bound and
				// otherwise through a DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Send the intent to the Audio Cache Service to delete the cache.
							if (audioCacheService != null) {
								// The audio cache is bound.
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								// The audio cache is not bound.
								Intent serviceIntent =
										new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}

			// Every group handled above consumes the event, even when its checks let nothing
			// happen.
			return true;
		}
		else
			return super.onContextItemSelected(item);
	}

	/**
	 * The ringtone request being worked on, kept across the permission dialog and the settings
	 * screen; -1 means none is pending and every exit path resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, first with a rationale
	 * dialog when Android advises one, or acts at once when the permission is already granted. An
	 * asynchronous answer comes back in onRequestPermissionsResult with the same code.
	 */
	private void requestStoragePermission(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		permissionRequestArg = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case Dialog.BUTTON_POSITIVE:
										// The stored code, equal to requestCode at this point, is
										// reused so the result handler maps it back to the
										// ringtone type.
										ActivityCompat.requestPermissions(Radio145121.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestArg = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm. An empty result array, as when the
	 * request is interrupted, does nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	/**
	 * Opens the system WRITE_SETTINGS screen for this package with request code 50;
	 * onActivityResult continues the chain when the user returns.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		permissionRequestArg = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				});
	}

	private boolean canWriteSettings(){
		// Settings.System.canWrite exists from API 23; below that there is no runtime check, so
		// writing is assumed allowed.
		if (Build.VERSION.SDK_INT >= 23){
			return Settings.System.canWrite(this);
		}else
			return true;
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view; without the item yet, the
	 * request is remembered and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	// ////////////////////////////////////////////////////////////////////////
	// / Track Info
	// ////////////////////////////////////////////////////////////////////////

	int trackInfoScrollY;
	/**
	 * Text shown in the track-info dialog, filled by onTrackInfoLoaded or the asset fallback and
	 * saved across recreation; an empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up, and saved so
	 * the fetch can resume after recreation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's URI in isNewTrackInfo; volatile makes a write from another
	 * thread visible to the UI thread.
	 */
	volatile String lastErrorPage;

	/**
	 * Clears the task fields at once, then posts the dialog work. Title "Station" with song "Song"
	 * becomes "Station", two line separators, "Song". A null info or the empty() instance shows
	 * the item title with no stream section; artist, album and year are always emptied, so those
	 * sections stay hidden.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() { public void run() {
				removeDialog(3);
				if (info != null && info != ShoutcastInfo.empty()) {
					String newLine = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
					else
						trackInfoTitle = item.title;
					// status 0 selects the offline text and any other value online; the listener
					// counts and bitrate follow on separate lines.
					trackInfoShoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners,
							info.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

			}});
		}
	}

	/**
	 * A null URI returns false, so a live item without a URI goes straight to empty info instead
	 * of a fetch.
	 */
	private boolean isNewTrackInfo(String url) {
		boolean result = false;
		if (url != null) {
			result = !url.equals(lastErrorPage);
		}
		return result;
	}

	/**
	 * Managed dialogs are created once per id and reused, with onPrepareDialog run on each show;
	 * removeDialog(3) discards the progress dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch only while it is still running; after
				// onTrackInfoLoaded the task field is already null.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * True while the track-info dialog is open; OK and cancel clear it, and onPrepareDialog fills
	 * the view only when it is set.
	 */
	boolean showingTrackInfo;
	View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, artist, album, year, stream info and description, shows its heading,
		// divider and text only for a non-empty value; an empty title shows the track_has_no_title
		// string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View view = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the pending layout pass, when
							// the description's height is known; scrolling earlier could be
							// limited by content that is not measured yet.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (pendingTrack != null) {
				final AudioItem item = pendingTrack;
				// Live items are fetched with MetadataFetchTask, asset items from the APK, and all other
				// items over the network. Each task is kept in trackInfoTask so cancel and
				// onDestroy can stop it.
				if (item.type.isLiveStream()) {
					boolean getInfo = isNewTrackInfo(item.uri);
					if (getInfo) {
						pendingTrack = item;
						MetadataFetchTask.DownloadListener listener = new Radio145121$15(this, item);

						MetadataFetchTask downloader = new MetadataFetchTask(listener);
						trackInfoTask = downloader;
						downloader.execute(item.uri);
					} else {
						onTrackInfoLoaded(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrack = item;
					final AudioItem audioItem = item;
					TrackInfoListener listener = new Radio145121$16(this, audioItem);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetName = item.uri;
							// Asset names are joined to the folder:
							// "Radio145121/radio_playlist_36" and "a.mp3" open
							// "Radio145121/radio_playlist_36/a.mp3"; an empty folder leaves the
							// name unchanged.
							String folder = playlist != null ? playlist.folder : "Radio145121/radio_playlist_36";
							if (folder != null && !"".equals(folder))
								assetName = folder + "/" + assetName;
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetInfoTask.execute(afd);
						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											public void run() {
												removeDialog(3);
												trackInfoTitle = item.title;
												trackInfoShoutcast = "";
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
					} else {
						StreamInfoTask networkInfoTask = new StreamInfoTask(listener);
						trackInfoTask = networkInfoTask;
						networkInfoTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later pass of the message loop.
				if (handler != null) {
					handler.post(
							new Runnable() {
								public void run() {
									removeDialog(3);
								}
							});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the WRITE_SETTINGS screen continues the pending ringtone request with
			// the storage permission step only if writing is now allowed; otherwise the request is
			// dropped.
			case 50:
				if (canWriteSettings()) {
					// Run the last requested permission after returning from granting
					// WRITE_SETTINGS permission.
					if (permissionRequestCode != -1 && permissionRequestArg != -1)
						requestStoragePermission(permissionRequestCode, permissionRequestArg);
				}
				else {
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ////////////////////////////////////////////////////////////////////////
	// / Player
	// ////////////////////////////////////////////////////////////////////////

	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is waiting for its connection; see onStart and playTrack.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Set on connect and kept through onStop and service disconnects; only onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Overwritten with the stored playback mode in every onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;

	/**
	 * On connect the playlists are reconciled: a service without tracks receives the activity's
	 * playlist, and a service already holding the same playlist has its object adopted by the
	 * activity and the adapter, so both see the same index and state. Example: launched with
	 * AutoPlayTrack 3 while the service is paused on another station, track 3 plays.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// Playback paused on this playlist shows up as a blinking time display as soon as the
			// activity connects.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkRunner != null)
						blinkRunner.start();
				}
			}

			// Make sure the playlists are in sync.
			if (playlist != null &&
					audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// If the AudioService doesn't have a playlist, set the one from the activity.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					// If the AudioService has the same playlist, use its object in the activity.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// See if we need to kick off the first track. As in updatePlaylistView, playback
				// starts only when the service is stopped, or paused on a different playlist.
				boolean mayStart = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist));
				// Both flags are cleared whether or not playback started, so later playlist
				// reloads do not start a track by themselves.
				if (autoPlayTrackIndex >= 0) {
					if (mayStart)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;

					needsInitialPlay = false;
				}
				else if (needsInitialPlay) {
					if (mayStart)
						playTrack(0);
					needsInitialPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService still points at the old object until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Decides whether the next blink tick shows or hides the time view.
	 */
	private boolean blinkState = false;
	// Toggles the current time view on and off while playback is paused.
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Set when the progress indicator was requested before the refresh item existed; saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Updates the seek bar and time text from the service position and reschedules itself every
	 * 1000 ms only while the service is playing. A position of -1 shows "0:00". updatePlaybackUi
	 * removes pending copies before posting so only one loop runs.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curPosition = audioService.getPosition();
					if (curPosition != -1) {
						seekBar.setProgress(curPosition);
						setCurrentTimeText(TimeFormatter.format(curPosition));
					} else {
						seekBar.setProgress(curPosition);
						setCurrentTimeText("0:00");
					}

					// Continue running every second while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					int curPosition = audioService.getPosition();
					if (curPosition != -1)
						setCurrentTimeText(TimeFormatter.format(curPosition));
					else
						setCurrentTimeText("0:00");

					// Continue running every second while playing.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Background reconciliation of the cache service's records with the playlist: an item marked
	 * cached loses the flag when caching is off or its file is missing, a DOWNLOADED item gains
	 * the flag or returns to NONE, queued items start downloading, and playing states are
	 * corrected. The Boolean result tells onPostExecute whether to refresh the list.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio145121 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updateList = false;

			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's item.
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Put together the list of loadable cache data.
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;

							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// Usable means caching is on and the cache entry names a file
									// that exists at the path the cache service gives for it.
									boolean canUseCachedItem = cachingEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!canUseCachedItem) {
										activity.audioCacheService.setFlag(url, false);
										updateList = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean canUseCachedItem = cachingEnabled && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
										if (canUseCachedItem) {
											activity.audioCacheService.setFlag(url, true);
										} else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										updateList = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on;
								// live streams and items that are not downloadable are skipped.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									// Start the next track being downloaded.
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A track marked as playing that isn't the service's current
									// track is marked as stopped.
									if (!(isCurrentPlaylist && isCurrentTrack)) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}

							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the live service state.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									updateList = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					// Put together the list of loadable cache data.
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.cached) {
									boolean canUseCachedItem = cachingEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (canUseCachedItem == false) {
										activity.audioCacheService.setFlag(url, false);
										updateList = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean canUseCachedItem = cachingEnabled &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
										if (canUseCachedItem) {
											activity.audioCacheService.setFlag(url, true);
										} else {
											activity.audioCacheService.setStatus(
													url, CacheItem.CacheState.NONE);
										}
										updateList = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updateList;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updateList = ((Boolean) result).booleanValue();
			// A cancelled task never refreshes the list, even if it had already changed records.
			if (!isCancelled() && updateList && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * On connect the shared cache file is selected first, then the station's cache data is loaded
	 * and merged with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Select the cache file.
			audioCacheService.selectCache("audio_cache.dat");

			// Load the cache data and merge it with playlist data.
			audioCacheService.loadAndMerge("Radio145121_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackFetcher = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private MetadataLoader trackFetcher;
	private Radio145121.PlaylistCacheTask playlistCacheTask;

	/**
	 * Does nothing unless the service is bound and playing this playlist. The title is fetched
	 * only when trackTitleView is null, which playTrack and onStop force. A playing service
	 * restarts the one-second progress loop; an inactive one shows "0:00".
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					setCurrentTimeText("0:00");
				}

				// Start the thread to display the progress every second.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the playlist file if it is no older than the given age, for example
	 * 86,400,000 ms; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cacheExpirationMs) {
		final String fileName = "Radio145121_playlist.json";

		Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.LOAD", null,
				this, Radio145121_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMs);

		// Start the service.
		this.startService(serviceIntent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts; the PLAYLIST_SAVED reply matches no branch of the receiver.
	 */
	private void savePlaylist() {
		final String fileName = "Radio145121_playlist.json";

		Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.SAVE", null,
				this, Radio145121_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
		// Set the current playlist.
		Radio145121_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service.
		this.startService(serviceIntent);
	}

	// Keeps the audio service's playlist and current track in step with a newly
	// loaded playlist.
	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		// A service without a playlist receives newPlaylist directly. If its playlist differs from
		// the activity's field but matches newPlaylist, the current index carries over: the
		// service's own index when it still points at the current item, otherwise the item found
		// in newPlaylist by object, then by URI. A service playlist matching neither ends the
		// method with no handover.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();

				if (!audioPlaylist.isSamePlaylist(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							index = newPlaylist.indexOf(currentServiceItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentServiceItem.uri);
						}
						else
							index = -1;
					}
					// An index that is not valid, including -1, leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Pause is visible only when the service is playing this playlist; in every other case play is
	 * visible, so a track from another station still shows the play button here.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isCurrentPlaylist = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// / Broadcast receivers
	// ////////////////////////////////////////////////////////////////////////

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * All service broadcasts are ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist() == false)
				return;

			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, since it accepts only exact
				// enum names.
				AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(stateString);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						// During preparing, the progress bars are reset.
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Stopped: {
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);

						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stop blanks the title unless it currently shows the no_track string.
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false) {
							String noTrack = "";
							setTrackTitle(noTrack);
						}
					}
					break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);

						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkRunner != null)
							blinkRunner.start();
						break;
					default:
						break;
				}

				// After any state change the rows are redrawn so their play-state indicators
				// follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the time text moves; a missing position extra counts as
				// 0.
				if (seekBar == null) {
					int currentPosition =
							intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					int currentPosition =
							intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The track title of an internet stream is now playing.
				String trackTitle =
						intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; when the service is stopped and the
				// title is not already no_track, the text is blanked instead.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						trackTitle = "";
					}
				} else
					trackTitle = getString(R.string.no_track);

				setTrackTitle(trackTitle);
			} else if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// wasPlayingPlaylist is computed against the old playlist before replacement: false
			// with no service, true when the service has no playlist, else whether the service
			// holds the old playlist.
			if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlayingPlaylist = audioService == null
						? false
						: audioService.getPlaylist() == null
						? true
						: audioService.getPlaylist().isSamePlaylist(playlist);

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the playlist is replaced, so the old playlist's
				// mode carries over; repeat always resets to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio145121_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncAudioServicePlaylist(playlist);
					updatePlaylistView();

					// Save the playlist to the cache file.
					savePlaylist();

					// The service was following the old playlist, so it is switched to the new
					// object to keep the service and the list on the same data.
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			} else
			if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the playlist could not be loaded, expand the playlist.
				expandPlaylist();
			} else
			if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the playlist has been expanded, get it from the Playlist Manager.
				boolean wasPlayingPlaylist = audioService == null
						? false
						: audioService.getPlaylist() == null
						? true
						: audioService.getPlaylist().isSamePlaylist(playlist);

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get the current playlist from the manager.
				Playlist newPlaylist =
						Radio145121_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update the current playlist.
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncAudioServicePlaylist(playlist);
					updatePlaylistView();

					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else
			if (!"com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status is not a CacheState name. Only an expansion
				// error hides the progress indicator; save and load errors are ignored.
				String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (status != null) {
					CacheState playlistStatus = CacheState.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	private boolean hasTelephony() {
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each refusal has its own toast: no external storage, no playlist, invalid index, live
	 * stream, or a ringtone on a device without telephony; otherwise SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws; the callers here only pass those
	 * three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds e.g. title "Song", album "A", year "1999" into "Song (A, 1999)". The URL is appended
	 * when the item shows it. A non-empty result passes through the listening_to format; with no
	 * title and no URL, or a null item, the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Show the album, artist, and year, if present.
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parts are joined with ", " in album, artist, year order: artist "B" and year
				// "2001" with no album give "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				shareText = title;
			} else {
				// The track has no title, so use the URL.
				String url = item.uri;
				// Without a title the URI is used on its own; an empty URI leaves the text empty.
				if (url != null && url.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		if (shareText.length() > 0)
			shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		// Play sends the playlist's current index, or 0 without a playlist; prev and next go to
		// the service only when it plays this playlist and otherwise just move the local index;
		// the indicators toggle shuffle and cycle repeat OFF to ONE_TRACK to ALL_TRACKS to OFF.
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Send the Play intent.
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, Radio145121.this, audioService.getClass());
					// Set the track index.
					int trackIndex = playlist != null
							? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
					// Set the player type.
					serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145121");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					// Send the Pause intent.
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, Radio145121.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Send the Stop intent.
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, Radio145121.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					// Send the Prev intent.
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, Radio145121.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					// Just move the index.
					if (playlist != null) {
						playlist.previous();
						// Update the playlist view.
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					// Send the Next intent.
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, Radio145121.this, audioService.getClass());
					startService(serviceIntent);
				} else {
					// Just move the index.
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						// Update the playlist view.
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * After the service connects this can be the very object the service holds, so index changes
	 * here are seen by the service.
	 */
	private Playlist playlist;
	/**
	 * Track index requested by the launching intent; -1 means none, and it is reset once used.
	 */
	private int autoPlayTrackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The last title passed to setTrackTitle, even when no view existed; saved across recreation
	 * and compared with no_track.
	 */
	private String statusText;
	/**
	 * A single Toast is reused so a new message replaces the current one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The time view is looked up lazily and cached; the progress loop and blink timer use the
		// cached view.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup, so the title survives recreation even when
		// the view is missing.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
}
