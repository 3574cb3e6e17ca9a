/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which it drives mostly by sending it action intents. Radio145124_PlaylistManager loads, expands
 * and saves the playlist in the background and answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list and the service.
 * AudioServiceReceiver updates the play/pause buttons, seek bar, elapsed time and title from
 * service broadcasts, but only while the service is playing this activity's playlist. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the two must stay paired. A context menu adds per-track actions: ringtone,
 * notification or alarm sound after a write-settings and storage permission chain, track info
 * fetched by background tasks behind managed dialogs, sharing, and cache downloads.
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
 * Acts as the click listener for the inflated play, pause and stop buttons, and as the
 * PlaylistAdapter's row-click and context-menu listener. The adapter calls onItemClick with a row
 * position and onCreateContextMenu with a track index, and both are handed on to the same playlist
 * indexes used by the service.
 */
public class Radio145124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sFirstLaunch = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145124_activity_title);
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	@Override protected void onUserLeaveHint() {
		// Deliberately does not call the parent class method
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Set only by onToolbarSwatchReady when it gets a real primary color; until then the controls
	 * bar keeps the background from its layout.
	 */
	private int toolbarSwatchColor;
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * The steps run in a fixed order. The controls are inflated from the stub before the buttons
	 * are looked up. The RecyclerView and its layout manager exist before any branch can call
	 * updateAdapter. Saved state is restored before the playlist decision, because a showing or
	 * pending track-info dialog changes the maximum age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cache the LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145124_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout, which
			// the findViewById calls below rely on.
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up here and again in updatePlayPauseButtons, so either path may
		// fill the field first. A layout without the view leaves the field null, and that button
		// then gets no click listener.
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

		// Unlike the buttons, the recycler is not null-checked, so R.layout.audio_main must
		// contain R.id.recycler; playTrack and the receivers also read recyclerView without a
		// check.
		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet known. The id is used only to build the station-name share text when no
		// track text is available.
		if (stationId == -1) {
			stationId = AppConfig.getStationId(this);
		}

		// True when the saved state had the track-info dialog showing or a track-info fetch in
		// flight, which is recorded by the presence of the "GettingTrackInfo" parcel. In either
		// case the playlist load below uses a maximum age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Restore saved instance state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The keys read here must match the ones onSaveInstanceState writes, spelling
			// included; a mismatched key silently yields null, false or the given default.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is pushed back into the title view through setTitleText, which
			// also stores it in statusText again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// The AutoPlayTrack extra is read only on a fresh launch, so a recreated activity never
		// replays the launch request. -1 means no track was requested.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Plain autoplay happens only on a fresh launch that did not come from the notification.
		// Example: a notification launch carrying AutoPlayTrack 2 gives autoPlay false and
		// autoPlayTrackIndex 2, so track 2 is still started by updateAdapter or
		// onServiceConnected, whichever first has both a playlist and a service.
		autoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the activity starts the work itself. Otherwise a load or
		// expansion is already running, and its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
		// will install the playlist.
		if (!Radio145124_PlaylistManager.isLoadingOrExpanding(this)) {
			// First time in -- create playlist with items set up in strings.xml

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio145124_track_types, R.array.Radio145124_track_files);
			// Only an expandable playlist goes through the manager. Example: a fresh launch asks
			// for a saved file at most 86400000 ms old, while recreation with the track-info
			// dialog showing passes 0 instead.
			if (playlistExpandable) {
				// Load the saved playlist (at most one day old unless track info is pending)
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Just load playlist stored in strings.xml
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio145124/radio_playlist_39";
				Playlist.PlaylistExpander tracksBuilder = builder
						.addTracks(this, R.array.Radio145124_track_files, R.array.Radio145124_track_titles,
								R.array.Radio145124_track_descriptions, R.array.Radio145124_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();
				updateAdapter();
			}

		} else {
			// Playlist is either loading or expanding, so wait for broadcast

			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; a restored bundle already carries
				// PlaylistIsExpandable and NeedRefreshAction from the previous instance.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio145124_track_types, R.array.Radio145124_track_files);
			}

			// While an expansion is running the refresh item shows the progress view. If the menu
			// does not exist yet, showRefreshAction only records the request for
			// onCreateOptionsMenu.
			if (Radio145124_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded once, at creation; getDefaultDisplay may return null, in which
		// case lastRotation stays -1.
		Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			lastRotation = currentDisplay.getRotation();
		}

		// -1 asks applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}
	/**
	 * A color of -1 means take the primary color of the theme named by R.attr.toolbar_theme; any
	 * other value is used as given. If that attribute resolves to 0, a -1 call leaves toolbarColor
	 * at its previous value, which starts as the field default. The resulting color tints the
	 * play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces its
	 * color, and colors the title and elapsed-time text. accentColor is derived from the themed
	 * text color for that background.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			toolbarColor = color;
		}
		accentColor = toolbarColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarColor);
		}

		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarColor);
		}

		ImageView stop = findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * A primary of -1 means no swatch was found, so the bar background is left alone. selected is
	 * always forwarded, so a -1 there falls back to the theme color in applyToolbarColors.
	 */
	@Override protected void onToolbarSwatchReady(int primary, int selected) {
		if (primary != -1) {
			toolbarSwatchColor = primary;

			LinearLayout audioMenu = findViewById(R.id.music_controls);
			if (audioMenu != null) {
				audioMenu.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(selected);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private String statusText;

	/**
	 * Binding is guarded by serviceBound and bindPending so that repeated starts never stack
	 * bindings. The receivers are registered only when their field is null, and onStop nulls each
	 * one after unregistering, so each start and stop pair registers exactly once. audioService is
	 * not cleared in onStop, so on a restart updatePlaybackUi refreshes from the previous service
	 * object until the new connection arrives. On the first start it does nothing, because
	 * audioService is still null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The playback mode is read from preferences on every start, so a change made in another
		// screen takes effect when the user returns.
		streamType = PodcastPreferences.getPlaybackMode(this);

		// Bind to the service if not already bound
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(
					"com.mivorio.dev540689.app539132.audio.action.START", null,
					Radio145124.this, AudioService.class);
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Runs only when the activity returns from being stopped, and only for expandable playlists.
	 * An EXPANDED status makes it expand again, and a SAVED status reloads the saved file with a
	 * one-day limit. Any other status leaves the current list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			CacheState status = Radio145124_PlaylistManager.getStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				loadPlaylist(86400000L);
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
	 * The scroll position and player state are saved on every pause, so restoreListPosition sees
	 * fresh values even if the process dies while stopped. retainingInstance is true only from a
	 * retain call until the next pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist is saved before the service is unbound. The save is skipped while the manager
	 * is already saving or expanding, so two writes never run on the same file.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Don't save while the playlist is being saved or expanded
			if (!Radio145124_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache task is cancelled and dropped here so that it does not keep running against a
		// stopped activity.
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindPending) {
			// A bind that is still pending is also unbound, so a connection requested by onStart
			// or playTrack is released even if onServiceConnected never ran.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached title and seek bar views makes setTitleText, the Stopped handler and
		// updatePlaybackUi look them up again after a restart. Removing positionUpdater ends the
		// once-a-second position refresh.
		trackTitleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}

		// Hide the refresh action
		hideRefreshAction();
	}

	/**
	 * The track-info task is cancelled before super.onDestroy so that no result is delivered to a
	 * destroyed activity. audioService is dropped only here, not in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
	/**
	 * Marks that the activity is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Each key here must match the ones read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only while a track-info fetch is in flight. On restore its presence alone marks
		// trackInfoPending, even when ShowingTrackInfo is false.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing. Otherwise the key
		// is absent and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean playlistExpandable;
	private boolean autoPlay;

	/**
	 * Hands the manager an empty playlist carrying the folder, modes and id, and passes the track
	 * arrays only as resource ids in the EXPAND intent. With SAVE_AFTER_EXPANDING set, the result
	 * is written to the same JSON file that loadPlaylist and savePlaylist use. The outcome arrives
	 * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress view
	 * again.
	 */
	private void expandPlaylist() {
		// Configure the PlaylistManager
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145124_PlaylistManager.class);

		// Built with the same folder, shuffle mode, repeat mode and class-name id as the
		// non-expandable path in onCreate, so an expanded list is recognised as the same playlist.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio145124/radio_playlist_39";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.playlistId = getClass().getName();
		Radio145124_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145124_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145124_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145124_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145124_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145124_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The options menu may not exist yet; the progress then starts when it is created
		showRefreshAction();
	}
	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * position. When both a playlist and a service exist it also performs the one-time autoplay;
	 * otherwise onServiceConnected does it later.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145124));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// A track requested by the launch intent wins over plain autoplay and is consumed
			// whether or not it plays. Example: with the service paused on this same playlist,
			// nothing starts and autoPlayTrackIndex still becomes -1; paused on another playlist,
			// or stopped, the requested track starts.
			if (autoPlayTrackIndex >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With no requested track and autoplay off, the method leaves early; autoPlay is
				// already false in that case.
				if (!autoPlay) {
					return;
				}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored. Otherwise the tap
	 * starts that track and logs a fixed "Play" analytics event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145124");
	}

	/**
	 * The current index is moved on the activity's playlist even when nothing can play yet, so the
	 * selection survives until the service connects. The service receives this activity's playlist
	 * before the play intent, so the TRACK_INDEX extra refers to this list.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter, not from the playlist; with no adapter, or an index
		// the adapter cannot resolve, nothing is started.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Configure AudioService playlist before using the bound service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Radio145124.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi call setTitleText again,
			// because it only refreshes the title while this field is null.
			trackTitleView = null;

			// When not yet bound, the method binds with the same intent and returns;
			// onServiceConnected then refreshes the UI, so updatePlaybackUi is not called here.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	/**
	 * Uses a named preference file rather than getPreferences, which holds this activity's list
	 * position, so repeat and shuffle choices are kept apart from the scroll state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service, to the activity's playlist and to preferences, in that
	 * order. commit writes synchronously. The options-menu items pass null and stay silent, while
	 * the repeat indicator passes a message that appears as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * The service's playlist is updated separately because it may be a different object from the
	 * activity's list; after onServiceConnected or a playlist broadcast they can also be the same
	 * object, and setting it twice does no harm.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Precedence runs from the activity's playlist, to the service, to SEQUENTIAL. Example: during
	 * onCreate, before any playlist is built and before the service connects, the result is
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it (for example from showTrackInfo) run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the "listIndex" value written by saveListState, defaulting to 0, and scrolls so that
	 * row is in view.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final int firstPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}
	/**
	 * Stores the first fully visible row, plus the playlist's player state name and current index,
	 * in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, and that is stored as 0 so restoreListPosition always gets
			// a valid start.
			if (firstPosition == -1) {
				firstPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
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
	 * The share item is kept only when shareActionEnabled is set. The refresh item is kept only
	 * when needRefreshAction is set, and refreshMenuItem is non-null only while it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		// startProgressWhenReady replays a showRefreshAction call that came before the menu
		// existed, for example from onCreate during an expansion.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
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

	/**
	 * Returns true for the items it handles here; anything left unhandled falls through to the
	 * superclass. The shuffle items change the mode but leave handled false, so they also reach
	 * super, and the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
		}
		break;
		case R.id.refresh:
		{
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio145124");

			handled = true;
		}
		break;
		case R.id.repeat_mode_off:
		{
			// Set the repeat mode on the playlist
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_single:
		{
			// Set the repeat mode on the playlist
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_all:
		{
			// Set the repeat mode on the playlist
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		break;
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		break;
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		break;
		// The share text is chosen in order: the service's now-playing text, followed by the
		// remote item's URI, when the service is active. Failing that, the text comes from
		// getShareText for the playlist's current item, and as a last resort from the station
		// name. Example: now playing "Song A" from a remote URI gives the listening_to text for
		// "Song A" followed by a space and the URI.
		case R.id.share:
		{
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getShareText(playlist.getCurrentItem());
			}

			// An empty result from both sources falls back to the station name, so the share sheet
			// never receives empty text.
			if (shareText.length() == 0) {
				// Share the station name
				shareText = getString(R.string.listening_to,
						AppConfig.getAppName(Radio145124.this, stationId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			handled = true;
		}
		break;
		case R.id.stop:
		{
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Radio145124.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service exists and plays a playlist that isSamePlaylist accepts as this
	 * one. It gates the service receiver, updatePlaybackUi, the button swap, and routing of
	 * previous and next to the service.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The group id of each entry encodes the action and the item id encodes the track index;
	 * onContextItemSelected decodes both. The three sound flags start false and shareEnabled
	 * starts true, so by default only track info and share appear. The ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * These group ids double as permission request codes in checkRingtonePermission, so values 1
	 * to 3 must stay distinct from request codes that the superclass handles in
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_QUEUE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_QUEUE_DOWNLOAD = 12;
	private static final int MENU_QUEUE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_STOP_PLAYBACK_AND_DOWNLOAD = 18;
	private static final int MENU_QUEUE_DELETE_CACHED = 19;

	/**
	 * The item id is the track index chosen in onCreateContextMenu; -1 goes straight to super. The
	 * sound actions first make sure system settings can be written, then ask for storage
	 * permission, and only then call setAsSound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int index = menuItem.getItemId();
		if (index == -1) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
		case MENU_SET_RINGTONE:
		{
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(MENU_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(MENU_SET_RINGTONE, index);
				}
			}
		}
		break;
		case MENU_SET_NOTIFICATION:
		{
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(MENU_SET_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(MENU_SET_NOTIFICATION, index);
				}
			}
			break;
		}
		case MENU_SET_ALARM:
		{
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(MENU_SET_ALARM, index);
				} else {
					requestWriteSettingsPermission(MENU_SET_ALARM, index);
				}
			}
			break;
		}
		case MENU_SHARE:
		{
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						String shareText = getShareText(item);
						if (shareText.length() == 0) {
							// Share the station name
							shareText = getString(R.string.listening_to,
									AppConfig.getAppName(Radio145124.this, stationId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}
		// Only records the item and shows the progress dialog. The fetch itself starts in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		case MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Live streams and non-downloadable items are skipped. The PLAY intent to AudioService is
		// wrapped in a PendingIntent that the cache service fires after the download. It carries
		// the track index, the playlist id, the manager prefix and a nested PendingIntent that
		// reloads the saved playlist file, so playback can start even if this activity is gone.
		case MENU_QUEUE_DOWNLOAD_AND_PLAY:
		{
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from
					// RequestCodes.nextRequestCode. Pending intents that differ only in extras
					// count as the same intent, so a shared code would let a later download
					// replace an earlier one.
					int requestCode = RequestCodes.nextRequestCode();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent downloadCompleteIntent = new Intent(
							"com.mivorio.dev540689.app539132.audio.action.PLAY", null,
							Radio145124.this, AudioService.class);
					downloadCompleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
					downloadCompleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						downloadCompleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					downloadCompleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145124_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						downloadCompleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
					}
					Intent playlistLoadIntent = Radio145124_PlaylistManager.createLoadIntent(this, "Radio145124_playlist.json");
					downloadCompleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistLoadIntent, 0));
					// With the cache service bound, the download is queued directly. Otherwise the
					// same pending intent travels in a DOWNLOAD intent to AudioCacheService with
					// AUTOPLAY set.
					PendingIntent downloadCompletePendingIntent = PendingIntent.getService(this, requestCode, downloadCompleteIntent, 0);
					if (downloadCompletePendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.uri, false, true, downloadCompletePendingIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", downloadCompletePendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio145124");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;
		// The same rules as download-and-play, but with no completion intent and AUTOPLAY false.
		case MENU_QUEUE_DOWNLOAD:
		{
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		break;
		case MENU_QUEUE_CANCEL_DOWNLOAD:
		{
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
		}
		break;
		case MENU_PLAY:
		{
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio145124");
		}
		break;
		case MENU_RESUME:
		{
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio145124");
		}
		break;
		// Pause and stop act only when the service is playing this playlist and the index is
		// valid. The index itself is not sent, so the command applies to whatever track the
		// service is playing.
		case MENU_PAUSE:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						Radio145124.this, audioService.getClass());
				startService(intent);
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Radio145124.this, audioService.getClass());
				startService(intent);
			}
			break;
		// When the service is playing this list, playback stops through a direct call and the
		// cached size for the track's URI is reset to 0. Otherwise only the size is reset, and
		// only if the cache service is bound. The list is redrawn only when one of these happened.
		case MENU_STOP_PLAYBACK_AND_DOWNLOAD:
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setSize(playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_QUEUE_DELETE_CACHED:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item.uri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		// Every recognised group returns true, even when its guards let nothing happen; unknown
		// groups go to super.
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

//---------------------------------------------------------------------------
// Set as ringtone/notification/alarm

	private int pendingAction = -1;
	/**
	 * pendingAction and pendingTrackIndex carry the chosen sound action and track across dialogs,
	 * the settings screen and the permission callback. -1 means nothing is pending, and every exit
	 * path resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Records the request, then branches on storage permission. If it is missing and a rationale
	 * is due, a dialog asks first, and its positive button requests the permission with
	 * pendingAction as the request code. If no rationale is due, the permission is requested
	 * directly with option as the code. If it is already granted, the sound is set at once. The
	 * request code is the MENU_SET_* value, which onRequestPermissionsResult switches on.
	 */
	private void checkRingtonePermission(int option, int index) {
		pendingAction = option;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio145124.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingAction = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					option);
			return;
		}

		// Storage permission already granted
		switch (option) {
		case MENU_SET_RINGTONE:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENU_SET_NOTIFICATION:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENU_SET_ALARM:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument. The
	 * cancel listener covers back presses and touches outside the dialog, which trigger neither
	 * button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only the first result is checked because exactly one permission is requested. An empty
	 * result array, which the system returns when the request is interrupted, leaves the sound
	 * unset. The pending fields are cleared for every request code, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
		switch (requestCode) {
		case MENU_SET_RINGTONE:
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_SET_NOTIFICATION:
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_SET_ALARM:
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE = 50;

	/**
	 * Opens the system screen where the user can allow this package to modify settings. The
	 * outcome is read in onActivityResult by checking canWriteSettings again, not from the result
	 * code, and the pending action then continues into checkRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int option, int index) {
		pendingAction = option;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
							startActivityForResult(intent, REQUEST_CODE);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so the result is true. From API
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean okToWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				okToWrite = false;
			}
		}
		return okToWrite;
	}

//---------------------------------------------------------------------------
// Track info

	TrackInfoTask trackInfoTask;
	/**
	 * trackInfoItem is non-null only while a fetch is in flight, from the menu choice until
	 * showTrackInfo or a cancel clears it. The trackInfo* strings hold the text of the last info
	 * dialog so that a recreated activity can show it again.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * isNewHtml skips a stream metadata fetch whose URL equals this value.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the task and item at once, then does the dialog work on the UI thread through
	 * handler, so a callback from any thread can call it. Artist, album and year are blanked, so
	 * onPrepareDialog hides those sections for every item shown through this path.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the "getting info" dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Show the track info dialog
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Station" with song "Tune" gives "Station", a blank
						// line and then "Tune"; an empty song title leaves just "Station".
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 selects the offline text and any other value the online
						// text. The listener and bitrate lines follow, one per line.
						String status = getString(
								info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = status
						+ lineSeparator + currentListeners
						+ lineSeparator + peakListeners
						+ lineSeparator + maxListeners
						+ lineSeparator + bitrate;
					}
					// Resetting the scroll to 0 starts the new dialog at the top, and
					// showingTrackInfo lets onSaveInstanceState record the dialog for recreation.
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
	}
	/**
	 * A null URL counts as not new, so a live stream with no URI goes straight to an empty info
	 * dialog.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * These are managed dialogs: each is created once per id and reused until removeDialog, while
	 * onPrepareDialog fills its content every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Set the custom view in an AlertDialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// The view is kept in trackInfoView so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
			// showingTrackInfo, so a later recreation does not show it again.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		// Cancelling the progress dialog cancels the running task and removes the dialog, so the
		// next request builds a fresh one. With no task running, the cancel only dismisses it.
		case DIALOG_GETTING_TRACK_INFO:
			{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the asynchronous task
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * For the info dialog, each section (artist, album, year, stream details and description) is
	 * shown, with its heading and rule, only when its text is non-empty; an empty title shows the
	 * track_has_no_title text instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
		{
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					} else {
						titleTextView.setText(trackInfoTitle);
					}
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeader != null) {artistHeader.setVisibility(View.GONE);}
					if (artistRule != null) {artistRule.setVisibility(View.GONE);}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeader != null) {artistHeader.setVisibility(View.VISIBLE);}
					if (artistRule != null) {artistRule.setVisibility(View.VISIBLE);}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeader != null) {albumHeader.setVisibility(View.GONE);}
					if (albumRule != null) {albumRule.setVisibility(View.GONE);}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeader != null) {albumHeader.setVisibility(View.VISIBLE);}
					if (albumRule != null) {albumRule.setVisibility(View.VISIBLE);}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeader != null) {yearHeader.setVisibility(View.GONE);}
					if (yearRule != null) {yearRule.setVisibility(View.GONE);}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeader != null) {yearHeader.setVisibility(View.VISIBLE);}
					if (yearRule != null) {yearRule.setVisibility(View.VISIBLE);}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeader != null) {shoutcastHeader.setVisibility(View.GONE);}
					if (shoutcastRule != null) {shoutcastRule.setVisibility(View.GONE);}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeader != null) {shoutcastHeader.setVisibility(View.VISIBLE);}
					if (shoutcastRule != null) {shoutcastRule.setVisibility(View.VISIBLE);}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeader != null) {descriptionHeader.setVisibility(View.GONE);}
					if (descriptionRule != null) {descriptionRule.setVisibility(View.GONE);}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeader != null) {descriptionHeader.setVisibility(View.VISIBLE);}
					if (descriptionRule != null) {descriptionRule.setVisibility(View.VISIBLE);}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out. It
						// sits in the description branch, so trackInfoScrollY is applied only when
						// the item has a description.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		break;

		// Preparing the progress dialog is what starts the fetch, so every showDialog for it,
		// including the one the system repeats after recreation with trackInfoItem restored,
		// starts one task. With no item, the dialog is removed again.
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use MetadataFetchTask on the URI unless it equals lastBadHtml, in
				// which case an empty result is shown at once. Assets use AssetInfoTask on a file
				// descriptor, and other items use StreamInfoTask on the URI.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask.DownloadListener callback = new Radio145124$15(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener callback = new Radio145124$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String url = item.uri;
							String sourceFolder = playlist != null ? playlist.folder : "Radio145124/radio_playlist_39";
							// Example: folder "Radio145124/radio_playlist_39" and URI "a.mp3" open
							// "Radio145124/radio_playlist_39/a.mp3"; a null or empty folder opens
							// the URI as given.
							String filename = sourceFolder != null && !"".equals(sourceFolder) ? sourceFolder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{Radio145124.this.getAssets().openFd(filename)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog is removed through a post, which runs after this prepare call
							// returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							// Dismiss the progress dialog on the UI thread
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Dismiss the progress dialog on the UI thread
				if (handler != null) {
					handler.post(new Runnable() {
						@Override public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
		break;

		default:
			break;
		}
	}

	/**
	 * Returning from the write-settings screen, the pending action continues only if the
	 * permission is now granted and both pending values are set; otherwise the pending values are
	 * cleared. Every request code still reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrackIndex != -1) {
					checkRingtonePermission(pendingAction, pendingTrackIndex);
				}
			} else {
				pendingAction = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts as
	 * none, which hides the ringtone entry and makes setAsSound refuse a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony when a ringtone is asked for. Only then does SetRingtoneService get
	 * the item, the folder and the RingtoneManager type. Any failure ends in exactly one long
	 * toast.
	 */
	private void setAsSound(int trackIndex, int option) {
		String error = null;
		if (isExternalStorageMounted()) {
			// External storage mounted -- can write audio file to disk
			if (playlist == null) {
				// Error state -- playlist is null
				error = getString(R.string.error_no_playlist);
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Error state -- online radio can't be saved to disk
						error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(option));
					} else if (!hasTelephony() && option == RingtoneManager.TYPE_RINGTONE) {
						// No ringtones without telephony
						error = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", option);
						startService(intent);
					}
				} else {
					error = getString(R.string.error_could_not_get_selected_item);
				}
			}
		} else {
			// No external storage mounted
			error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(option));
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager types have names, and any other value throws; every caller in
	 * this class passes one of the three.
	 */
	private String getRingtoneTypeName(int option) {
		switch (option) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + option);
		}
	}
	/**
	 * Only the MEDIA_MOUNTED state counts, so a read-only mount also makes setAsSound refuse.
	 */
	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(
				android.os.Environment.getExternalStorageState());
	}

//---------------------------------------------------------------------------

	private String getShareText(AudioItem item) {
		// Builds "title (artist, album, year)" from the non-empty parts. Examples: title T, artist
		// A, year Y gives "T (A, Y)"; title T, album B gives "T (B)"; no extra parts gives "T". A
		// remote item appends a space and its URI. An item with no title yields its URI alone.
		// Non-empty text is wrapped in the listening_to string, while an empty result stays "" so
		// callers can fall back to the station name.
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = item.title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				} else {
					text = item.title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The play button hands the activity's playlist to the service and starts its current index,
	 * or 0 without a playlist. Previous and next go to the service only when it plays this
	 * playlist; otherwise they move the local playlist cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Configure AudioService playlist before using the bound service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							Radio145124.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145124");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Radio145124.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Radio145124.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					// Send "previous" intent to service
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							Radio145124.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Error state -- playlist is null
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					// Send "next" intent to service
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							Radio145124.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Error state -- playlist is null
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, using getShuffleMode's precedence to
				// read the current state, and confirms with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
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
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;
	/**
	 * Non-null only while the options menu contains the refresh item, so showRefreshAction can
	 * tell whether the progress view can be shown now or must wait.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private int toolbarColor = -536870913;
	private int accentColor = -536870913;

	private int lastRotation = -1;

	int stationId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask playlistCacheTask;

	/**
	 * -1 means no track was requested by the launch intent; it is reset to -1 once updateAdapter
	 * or onServiceConnected handles it.
	 */
	private int autoPlayTrackIndex = -1;
	private Playlist playlist;
	private PlaybackMode streamType = PlaybackMode.STREAM;
	private MetadataLoader backgroundTask;

	/**
	 * bindPending is set when bindService is called and stays set after the connection; onStop
	 * clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	/**
	 * Once connected, this adopts the service's playlist when it is the same list, so that the
	 * adapter, the activity and the service's position updates refer to one object. A service with
	 * no playlist or an empty one receives the activity's list instead. setAutoStart gets
	 * isAutoPlayEnabled's value.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className,
												 IBinder service) {
			// The service is reached through the reference held by the ServiceBinder, so this
			// binding only works with a service whose binder is a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();

			serviceBound = true;
			updatePlaybackUi();

			// When the service is paused on this playlist, the blink timer is stopped.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's playlist so position updates from the service are valid
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isAutoPlayEnabled());
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isAutoPlayEnabled());
				}
				// A track asked for by the launch intent wins over plain autoplay. Both flags are
				// consumed, so the start happens once per launch. As in updateAdapter, a track
				// starts only when the service is stopped or paused on another list.
				boolean mayStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// A track requested by the launch intent wins over plain autoplay. Both flags are
				// cleared here, so each launch starts at most one track.
				if (autoPlayTrackIndex >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlay = false;
					return;
				}
				if (autoPlay) {
					if (mayStart) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connection the cache service first selects "audio_cache.dat" and then calls loadAndMerge
	 * with this activity's cache file name, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145124_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			backgroundTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so updates arrive only while the activity
	 * is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about a playlist other than this one are ignored, so another screen's
			// playback never changes these controls.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name; Enum.valueOf throws on any
				// other string, and on null. After any state change the list is redrawn so row
				// indicators follow the player.
				switch (AudioService.PlayerState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// Reset seekbar position
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
				{
					updatePlaybackUi();

					updatePlayPauseButtons(true);

					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.stop();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The local statusText shadows the field, which is read as
				// Radio145124.this.statusText. An empty text becomes the no_track string. While
				// the service is stopped, any new text is replaced by "" unless the field already
				// holds no_track, so a stopped player shows a blank title.
				String statusText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& Radio145124.this.statusText != null
						&& !Radio145124.this.statusText.equals(getString(R.string.no_track))) {
					// If stopped, use empty if current text != "No Track"
					statusText = "";
				}
				setTitleText(statusText);
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Registered for the manager's load, not-loaded, saved, expanded and error broadcasts between
	 * onStart and onStop. PLAYLIST_SAVED matches the filter but needs no handling here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The sync decision and the repeat and shuffle modes are read before the field is
				// replaced. Here getShuffleMode still sees the old list's mode, and isSamePlaylist
				// compares the service's list with the old list.
				boolean mustSynchronizeWithAudioService =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// getRepeatMode always returns OFF, so every list installed from the manager
				// starts with repeat off.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use new playlist
				Playlist newPlaylist = Radio145124_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (mustSynchronizeWithAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Could not load playlist from disk -- expand it now
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as the loaded case, but an expansion result is not saved again here
				// and does not refresh the playback UI; it ends by hiding the refresh progress
				// view.
				boolean mustSynchronizeWithAudioService =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use new playlist
				Playlist newPlaylist = Radio145124_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (mustSynchronizeWithAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs cleanup here, hiding the refresh progress view;
				// save and load errors end the handler with no visible change.
				String statusString = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a CacheState constant name; Enum.valueOf throws
					// on any other string.
					CacheState status = CacheState.valueOf(statusString);
					switch (status) {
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

	// Hands the new playlist to the service, keeping the service's current track if it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Called after the playlist field already points at newPlaylist, so the matches check
		// compares the service's list with the new list. A service playing some other playlist is
		// left untouched and keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's stored index no longer points at the item it is playing,
					// the item is searched for in the new list, first as an item and then by URI.
					// Example: the service is at index 4 playing X, and the new list holds X at 2,
					// so the new list's current index becomes 2.
					int serviceIndex = serviceList.getCurrentIndex();
					// make sure serviceIndex is for the correct item
					if (serviceIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The service's player state is copied onto the new list so that saveListState
				// records it.
				newPlaylist.playerState = audioService.getState();
			}
			// Set new list on service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Lists installed from the manager always get OFF here, whatever REPEAT_MODE holds in the
	 * player preferences.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Passed to setAutoStart in onServiceConnected, so the service is told not to start on its
	 * own.
	 */
	private static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Reconciles cache records with the files on disk and with playback state, off the main
	 * thread. The activity field must be set before execute, since the loop reads the activity's
	 * playlist and services directly. Each loop checks isCancelled before every item, so
	 * cancelling in onStop stops it between items. changed reports whether any record was altered.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		Radio145124 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is disabled, every existence check is false. A cached item then
				// loses its flag, and a DOWNLOADED one falls back to NONE.
				final boolean saveAudioCache = CacheSettings.isCacheEnabled();
				final boolean download = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentItem;
					boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isSame) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean exists = saveAudioCache
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!exists) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = saveAudioCache
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (exists) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// A QUEUED item is downloaded only when auto-download is on and
								// the item is downloadable and not live. PLAYING or STREAMING on
								// any item other than the service's current one becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isSame || !isCurrent) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// or PAUSED while paused; in any other state its record keeps its
							// status.
							if (isSame && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, because there is no current
					// item to compare against.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean exists = saveAudioCache
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!exists) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = saveAudioCache
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (exists) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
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

		/**
		 * The list is redrawn only when the task was not cancelled and at least one record
		 * changed; a null result counts as unchanged.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			boolean changed = result == null ? false : result.booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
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

	/**
	 * Swaps the refresh item for an indeterminate progress view and clears the pending flag.
	 * Without the item, the flag makes onCreateOptionsMenu call this again.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// The options menu isn't ready yet; remember the request until it is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the action view restores the normal refresh icon. The pending flag is dropped even
	 * without a menu, so a finished expansion does not start a spinner later.
	 */
	private void hideRefreshAction() {
		// Hide the refresh action
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar and elapsed time from the service, then posts itself again 1000 ms
	 * later only while the service is playing, so the chain ends on its own after pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The repost goes on the seek bar here and on currentTimeView in the other
					// branch, and onStop removes the callback only through currentTimeView.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick shows the elapsed time if timeVisible is set and hides it otherwise, then flips
	 * the flag. timeVisible starts false, so the first tick hides the time and the second shows
	 * it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			// Toggle the current time visibility
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible;

	/**
	 * Acts only when the service plays this playlist. The title is refreshed only while
	 * trackTitleView is null, which is the case after onStop or playTrack cleared it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaylistActive()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					// Removing before posting keeps a single position-update chain when this runs
					// several times while playing.
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.removeCallbacks(positionUpdater);
						currentTimeView.postDelayed(positionUpdater, 1000L);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The age limit is in milliseconds. The manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		// Load the playlist, using max age
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.LOAD", null, this, Radio145124_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145124_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts. The file name is the same one that load and expand use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.SAVE", null, this, Radio145124_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145124_playlist.json");
		Radio145124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Managed dialog ids for onCreateDialog and onPrepareDialog;
	 * removeDialog(DIALOG_GETTING_TRACK_INFO) discards the progress dialog so the next request
	 * builds a fresh one.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private final static int DIALOG_TRACK_INFO = 2;

	private View trackInfoView;

	/**
	 * Control which context menu entries appear, and are checked again when an entry is chosen.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The pause button shows only while playing and while the service plays this playlist; in
	 * every other case the play button shows. Example: the service is playing another screen's
	 * list, so this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean buttonsReversed = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsReversed) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsReversed) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A single Toast is reused and its text replaced, so rapid toggles update the message on
	 * screen instead of queueing several toasts.
	 */
	private Toast toast;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Create the Toast once and just change the text
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up on first use and again after onStop has cleared the cached lookups;
	 * without the view, nothing is shown.
	 */
	private void setTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * statusText is stored even when the title view is missing, so onSaveInstanceState and the
	 * now-playing logic always see the last title set.
	 */
	private void setTitleText(String trackInfoTitle) {
		statusText = trackInfoTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackInfoTitle);
		}
	}

}
