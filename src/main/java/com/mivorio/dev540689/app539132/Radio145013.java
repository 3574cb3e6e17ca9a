/*
 * Shows a radio playlist in a RecyclerView and drives AudioService through start intents, while a
 * bound AudioService reference is used to read player state and share the Playlist object. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Radio145013_PlaylistManager, whose local broadcasts install the result through
 * PlaylistManagerReceiver and syncServicePlaylist. onStart binds the service and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so every UI
 * callback from the service arrives only between those two calls. Auto-play of one track runs at
 * most once, in refreshAdapter or onServiceConnected, whichever first has both the playlist and
 * the service. Track info, sharing, ringtone setting with its permission steps, and cache actions
 * hang off the options and context menus.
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

public class Radio145013 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Static, so a single helper instance is shared by every instance of this activity;
	 * isParentReachable passes it the fixed key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio145013_activity_title); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means not yet read; onCreate fills it once from AppConfig, and the share actions use it
	 * to name the app when there is no track text.
	 */
	int stationId = -1;

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it, onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set in onCreate, before onStart registers the receivers with it and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;

	// Manage access to storage.
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name this holds the playlist position, while pendingPermissionRequest holds the
	 * sound type code 1, 2 or 3 (also the permission request code); -1 in either means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the label to the current module.
		//
		setToolbarTitle(R.string.Radio145013_activity_title);

		// Inflate the transport controls stub and wire up button events.
		//
		ViewStub transport = findViewById(R.id.music_controls);
		// The stub may be missing from the layout; the transport buttons looked up below exist
		// only after a successful inflate.
		if(transport != null) {
			transport.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id its own layout gives it instead of
			// replacing it.
			transport.setInflatedId(View.NO_ID);
			if(transport.inflate() == null) {
				// Hide the stub so we aren't stuck with a misshapen screen.
				transport.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if still null and gets this activity as listener, so
		// presses land in onClick.
		if(playButton == null) playButton = findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

		// Create the recycler view.
		//
		recycler = findViewById(R.id.recycler);
		// The list size does not change with item content, so RecyclerView can skip full relayouts
		// when items change.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// If we are rotating, restore some stateful information about the playlist.
		//
		boolean startedTrackInfo;
		// Read only on the first creation of this instance; a value already set is kept.
		if(stationId == -1) stationId = AppConfig.getStationId(this);
		// Restores the keys written by onSaveInstanceState. startedTrackInfo becomes true if the
		// info dialog was showing or a fetch was still running, which later forces a fresh
		// playlist load.
		if(savedInstanceState != null) {
			startedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startedTrackInfo;
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null) {
				startedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTitleText stores the text back into statusText as well as showing it.
			if(statusText != null) setTitleText(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// Whether the playlist is expandable.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startedTrackInfo = false;
		}

		// Remember a track to play automatically, unless we were started from the notification.
		//
		boolean fromNotification = false;
		// AutoPlayTrack is honoured only on a fresh start, never after a rotation; a start from
		// the notification turns off the default play-first-track behaviour.
		Intent intent = getIntent();
		if(intent != null) {
			if(savedInstanceState == null) autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Consumed together with autoPlayIndex in refreshAdapter or onServiceConnected, whichever
		// first has both a playlist and a bound service.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is busy loading or expanding, no request is sent here; the playlist
		// stays null until its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
		if(!Radio145013_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio145013_track_types, R.array.Radio145013_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// If we were previously showing or getting track info (e.g. before a rotate), load the playlist
				// regardless of its age.
				//
				long refreshInterval = showingTrackInfo || startedTrackInfo ? 0L : 86400000L;
				// The interval is the maximum age in milliseconds a saved playlist may have:
				// 86400000 ms is 24 hours, and 0 when restoring a track-info dialog so the saved
				// copy is never reused.
				loadPlaylist(refreshInterval);
			} else {
				// Playlist isn't expandable, just build it now.
				//
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable path: the playlist is built synchronously from four parallel
				// resource arrays, with the same folder, modes and id that expandPlaylist uses.
				expander.folder = "Radio145013/radio_playlist_10";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio145013_track_files, R.array.Radio145013_track_titles, R.array.Radio145013_track_descriptions, R.array.Radio145013_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = this.getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id here and in expandPlaylist, so both
				// paths produce playlists with the same identity.
				loaded.playlistId = this.getClass().getName();
				playlist = loaded.build();
				// Creates the adapter and may trigger auto-play if the service is already bound.
				refreshAdapter();
			}
		} else {
			// After a rotation the flags come from the saved state; only a fresh start recomputes
			// them here.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio145013_track_types, R.array.Radio145013_track_files);
			}
			// Starts the refresh spinner, or records that it should start once the options menu
			// exists.
			if(Radio145013_PlaylistManager.isExpanding(this)) {
				requestRefresh();
			}
		}

		// Set the volume control stream type to the media stream.
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show an ad if necessary.
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// Display rotation at creation, kept in the rotation field.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
		// Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so this is the "take the tint from the
		// theme" call described on applyToolbarColors.
		applyToolbarColors(Color.WHITE);
	}

	// Toolbar colors, a faint white until the theme has been read.
	private int toolbarColor;
	/**
	 * Both are overwritten by applyToolbarColors, which onCreate calls before the screen is shown.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private int toolbarSwatch = 0xDFFFFFFF;

	/**
	 * Tint the transport controls. A value of -1 takes the tint from the toolbar theme.
	 */
	private void applyToolbarColors(int swatch) {
		// White works as a sentinel, so a swatch of pure white can never be used as the tint; if
		// the theme attribute does not resolve, the previous toolbarTint stays.
		if(swatch == Color.WHITE) {
			// Get the default tint from the theme.
			int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarResId != 0) {
				toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResId));
			}
		} else {
			// Use the selected tint.
			toolbarTint = swatch;
		}

		// Set the toolbar swatch.
		toolbarSwatch = toolbarTint;
		// The swatch is the theme's text color chosen against the tint; without a toolbar theme it
		// stays equal to the tint.
		int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarResId != 0) {
			toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId), toolbarTint);
		}

		// Play/pause button tints.
		//
		ImageView btnImage = findViewById(R.id.play);
		// SRC_IN replaces the icon's colour with the tint while keeping its alpha shape.
		if(btnImage != null) btnImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		btnImage = findViewById(R.id.pause);
		if(btnImage != null) btnImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		// Track title tint.
		//
		TextView trackTitle = findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(toolbarTint);
		}
		TextView trackTime = findViewById(R.id.time_current);
		if(trackTime != null) {
			trackTime.setTextColor(toolbarTint);
		}
		btnImage = findViewById(R.id.stop);
		if(btnImage != null) btnImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * Called with the colours taken from the toolbar image; a white muted colour counts as "no
	 * colour" and leaves the control background as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int swatchTextColor) {
		if(mutedColor != Color.WHITE) {
			toolbarColor = mutedColor;
			LinearLayout controlLayout = findViewById(R.id.music_controls);
			if(controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
		}
		// Passing white here makes applyToolbarColors fall back to the theme tint.
		applyToolbarColors(swatchTextColor);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start so a preference change made while the activity was stopped is picked
		// up.
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Both flags are checked so a second onStart before onServiceConnected does not bind
		// twice; serviceBinding is set first for that reason.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same code that every play and pause path below writes into
			// audioService.playerType.
			intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the service receivers.
		//
		if(audioReceiver == null) {
			// Local broadcasts only; each filter lists every action its receiver's onReceive
			// compares against.
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, filter); }
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, filter); }
		}	
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, filter); }
		}
		// Does nothing until the service connection has supplied audioService.
		updatePlayerUi();
	}
	/**
	 * If the playlist is expandable, expand it again or reload it, depending on the playlist manager state.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED manager state expands
		// again, a SAVED state reloads a copy up to 24 hours old, and any other state sends
		// nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			CacheState playlistState = Radio145013_PlaylistManager.getStatus(this);
			if(playlistState == CacheState.EXPANDED) {
				expandPlaylist();
			} else if(playlistState == CacheState.SAVED) {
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
	@Override
	public void onPause() {
		super.onPause();
		// Save the list position and playlist.
		saveListPosition();
		// Cleared on every pause and set again in onRetainCustomNonConfigurationInstance, so it is
		// true only during a configuration change.
		retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onStop() {
		super.onStop();
		// The playlist object goes to the manager through a static setter, so a save is skipped
		// while the manager is itself saving or expanding.
		if(playlistExpandable && !Radio145013_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The cache sync task reads this activity's fields in the background, so it is cancelled
		// before the service references go away.
		if(syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		//
		// Unbind from the service.
		//
		if(serviceBound || serviceBinding) {
			// Unbinds also when the bind is still pending, so a connection that had not yet
			// reported back is released.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Dispose of the receivers.
		//
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dispose of local objects.
		stopBlink();
		// Stops the once-a-second progress loop posted by updatePlayerUi.
		if(timeText != null) timeText.removeCallbacks(progressUpdater);
		// Cleared views are looked up again on the next start, so the first updatePlayerUi after
		// it refills the title.
		titleText = null;
		seekBar = null;
		// Removes any refresh spinner, since the playlist broadcast that would stop it can no
		// longer be received.
		cancelRefresh();
	}

	@Override
	public void onDestroy() {
		// If we are getting track info, cancel that.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when the activity is recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Writes the keys onCreate reads back. GettingTrackInfo is written only when a fetch is in
		// progress, so its absence reads back as null.
		super.onSaveInstanceState(savedInstanceState);

		// Preserve the track we are currently getting track info for.
		//
		if(pendingInfoItem != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem); }
		savedInstanceState.putString("LastBad7Html", lastStatusHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored value is saved.
		if(showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Selects the source of the playlist: true goes through Radio145013_PlaylistManager, false
	 * builds it directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * True until one auto-play decision has been made for this start.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private void expandPlaylist() {
		// Uses the application context so the request does not hold this activity.
		Intent expanderIntent = new Intent("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145013_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145013/radio_playlist_10";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = this.getClass().getName();
		// The manager receives an empty shell holding folder, modes and id through a static
		// setter, and fills it from the resource arrays named in the extras below.
		Radio145013_PlaylistManager.setCurrentPlaylist(expander.build());
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145013_track_files);
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145013_track_titles);
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145013_track_descriptions);
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145013_track_types);
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145013_playlist.json");
		// The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both handlers call
		// cancelRefresh.
		startService(expanderIntent);
		requestRefresh();
	}

	/**
	 * Replaced whenever a manager broadcast delivers a playlist, and replaced by the service's
	 * copy in onServiceConnected when both share an identity.
	 */
	private Playlist playlist;

	private void refreshAdapter() {
		// Before onCreate has set up the recycler nothing is done, and auto-play waits.
		if(recycler == null) return;
		// The first call creates the adapter; later calls only hand it the new playlist so the
		// scroll state is kept.
		if(recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145013));
		} else {
			PlaylistAdapter pl = (PlaylistAdapter)recycler.getAdapter();
			if(pl != null) pl.setPlaylist(playlist);
		}
		// Scrolls to the index saved by saveListPosition, 0 if none was saved.
		restoreListPosition();
		// Auto-play needs both the playlist and the service; if the service is not bound yet, the
		// flags stay set for onServiceConnected.
		if(playlist != null && audioService != null) {   
			if(autoPlayIndex >= 0) {
				boolean queueIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist; for example a service paused on this same playlist is left alone, yet
				// the flags below are still cleared.
				if(audioService.isStopped() || (audioService.isPaused() && !queueIsActive)) {
					playTrack(autoPlayIndex);
				}
				// Clearing both flags makes auto-play happen at most once per start.
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if(autoPlayPending) {
				boolean queueIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !queueIsActive)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Implement the list item click interface.
	//
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if(position < 0) return;
		playTrack(position);
		// Both calls have no effect on the logged event, whose values are passed directly.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145013");
	}

	/**
	 * Play the item at the given playlist index.
	 */
	private void playTrack(int index) {
		// The playlist cursor is moved even if the service is missing, so the list can show the
		// selection.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is fetched through the adapter, so an index the adapter does not hold gives a
		// null item and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			// Set the service playlist.
			//
			audioService.setPlaylist(playlist);
			// Sets the service's player type and auto-start flag directly on the bound object
			// before sending the play intent.
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent play145013Intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play145013Intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
			startService(play145013Intent);
			// Cleared so the next updatePlayerUi fetches the new now-playing text.
			titleText = null;
			// When the connection was lost, the same play intent is used to bind again; the UI
			// then updates from onServiceConnected instead of here.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(play145013Intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}
	/**
	 * Request code for the write-settings screen, checked in onActivityResult; the storage
	 * permission requests use codes 1 to 3 instead.
	 */
	private final static int REQUEST_SETTINGS = 50;

	private SharedPreferences getPlayerPreferences() {
		// A named preferences file, separate from getPreferences, which holds the list position.
		return this.getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Service, activity playlist and stored setting are each updated, so the mode survives
		// even when only some of them exist.
		if(audioService != null) audioService.setRepeatMode(repeatMode);
		if(playlist != null) playlist.repeatMode = repeatMode;
		// Save the current setting.
		SharedPreferences prefsObj = getPlayerPreferences();
		if(prefsObj != null) {
			SharedPreferences.Editor editor = prefsObj.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the setting is on disk before the toast appears.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The service's playlist is updated separately because it may be a different object from
		// the activity's.
		if(playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist svcPl = audioService != null ? audioService.getPlaylist() : null;
		if(svcPl != null) svcPl.shuffleMode = shuffleMode;
		// Save the current setting.
		SharedPreferences prefsObj = getPlayerPreferences();
		if(prefsObj != null) {
			SharedPreferences.Editor editor = prefsObj.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode arg = null;
		// Precedence is the activity's playlist, then the service, then SEQUENTIAL when neither
		// exists.
		if(arg == null) {
			if(playlist != null) {
				arg = playlist.shuffleMode;
			} else if(audioService != null) {
				arg = audioService.getShuffleMode();
			} else {
				arg = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return arg;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		// Every playlist installed by PlaylistManagerReceiver therefore starts with repeat off.
		return Playlist.RepeatMode.OFF;
	}

	// Menu and context menu options that are offered.
	private boolean ringtoneEnabled = false;
	/**
	 * These flags gate both the entries added in onCreateContextMenu and the matching cases in
	 * onContextItemSelected.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Drives whether onPrepareDialog fills the info dialog; it is saved across rotations.
	 */
	boolean showingTrackInfo;
	/**
	 * When false, the refresh item is removed from the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu then
	 * starts it.
	 */
	private boolean startProgressPending;
	/**
	 * Null both before the menu is created and when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	private int rotation = -1;
	/**
	 * -1 means no track index was requested through the AutoPlayTrack extra.
	 */
	private int autoPlayIndex = -1;

	private void restoreListPosition() {
		// The activity's own preferences; a missing entry scrolls to position 0.
		SharedPreferences prefsObj = this.getPreferences(MODE_PRIVATE);
		if(prefsObj != null) {
			final int index = prefsObj.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}
	private void saveListPosition() {
		if(layoutManager != null) {
			// Stores the first fully visible row; -1, when no row is fully visible (for example an
			// empty list), is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) index = 0;
			SharedPreferences prefsObj = this.getPreferences(MODE_PRIVATE);
			if(prefsObj != null) {
				SharedPreferences.Editor editor = prefsObj.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) { 
						// The player state is saved by enum name, together with the playlist's
						// current index.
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

		// Handle the share menu item.
		if(shareOptionEnabled) {
			// The share action is always shown in the toolbar with its icon.
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}                      
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for a playlist that can be refreshed, and a spinner
		// requested earlier is started now that the item exists.
		if(this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Restart the refresh indicator if one was requested before the menu existed.
			if(startProgressPending) requestRefresh();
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
		// Shuffle cases set handled to false, so they also reach super.onOptionsItemSelected after
		// changing the mode.
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat choices count as handled only when there is a playlist; otherwise super gets
			// the item.
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			// Share what is playing now, or else the current playlist item.
			String trackText = "";
			// While the service is active, what it plays is shared rather than the list selection.
			if(audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				// The placeholder no_track text is not shared as a title.
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackText = this.getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				// For a remote item the stream URI is appended, separated by one space from any
				// title text.
				if(currentTrack != null && currentTrack.isRemote()) {
					if(trackText.length() > 0) {
						trackText += " ";
					}
					trackText += currentTrack.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				trackText = buildNowPlayingText(playlist.getCurrentItem()); 
			}
			// With no track text at all the share falls back to the listening_to string formatted
			// with the app name.
			String shareText = trackText.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, stationId)) : trackText;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		}
		case R.id.stop:
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			// Only shows a message; the list is not scrolled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved first so that the refreshed adapter restores it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio145013");
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items, and the shuffle cases, go to the parent as well.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * @return True if the service is playing this activity's playlist.
	 */
	private boolean isPlayingQueue() {
		// True only when both exist and the service holds a playlist with this playlist's
		// identity; most receivers and UI updates are gated on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Called when a user long-presses an item in the list. Sets up the context menu.
	 * @param menu Context menu object
	 * @param position Position of the item in the playlist
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position produces no menu. Each entry's item id is the playlist position and
		// its group id the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if(playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone needs a phone radio; notification and alarm sounds do not.
		if(ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if(alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if(shareContextEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist position.
		final int actualPosition = item.getItemId();
		// An item id of -1 carries no playlist position, so the parent handles it.
		if(actualPosition == -1) return super.onContextItemSelected(item);
		// The group id picks the action; the cases reached here return true even when their
		// preconditions stop them from acting.
		switch(item.getGroupId()) {
		case 6:
			// Track info.
			if(playlist != null) {
				// Showing dialog 3 makes onPrepareDialog start the fetch for pendingInfoItem.
				AudioItem cursor = playlist.getItem(actualPosition);
				if(cursor != null) {
					pendingInfoItem = cursor;
					showDialog(3);
				}	
			}       
			break;
		case 1:      
			if(ringtoneEnabled) {
				// On API 23 and up the write-settings grant is asked for first; the storage
				// permission step follows once it is granted.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, actualPosition);
				} else {
					requestWriteSettings(1, actualPosition);
				}
			}
			break;
		case 2:
			if(notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, actualPosition);
				} else {
					requestWriteSettings(2, actualPosition);
				}
			}
			break;
		case 3:
			if(alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, actualPosition);
				} else {
					requestWriteSettings(3, actualPosition);
				}
			}
			break;
		case 4: {
			Intent shareIntent = null;
			// Send the thing that's selected, instead of the thing that's playing.
			//
			if(shareContextEnabled) {
				if(playlist != null) {
					AudioItem pItem = playlist.getItem(actualPosition);
					if(pItem != null) {
						// The selected item is shared, with the app name as fallback when it
						// yields no text.
						String trackToShare = buildNowPlayingText(pItem);
						if(trackToShare.length() == 0) {
							trackToShare = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,trackToShare);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}
		case 11:
			// Download the track and play it when the download is done.
			if(playlist != null) {
				AudioItem cursor = playlist.getItem(actualPosition);
				// Only downloadable items that are not live streams can be cached.
				if(cursor != null && cursor.isDownloadable() && !cursor.type.isLiveStream()) {
					// Two separate request codes keep the load and play PendingIntents from
					// replacing each other.
					int requestCode = RequestCodes.nextRequestCode();
					Playlist currentPlaylist = playlist;
					String title = cursor.title;
					Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", actualPosition);
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					if(currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145013_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
					}
					// The play intent carries a PendingIntent that reloads the saved playlist
					// file, passed with the playlist id and the manager's action prefix.
					Intent loadIntent = Radio145013_PlaylistManager.createLoadIntent(this, "Radio145013_playlist.json");
					playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
					// The play intent is wrapped so the cache service can start playback once the
					// download finishes.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(autoplayIntent != null) {
						// A bound cache service queues the download directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the same autoplay
						// PendingIntent.
						if(cacheService != null) {
							cacheService.enqueueDownload(cursor.uri, false, true, autoplayIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", cursor.uri);
							cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio145013");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 14:
		case 15:
			// Both group ids play the chosen track.
			playTrack(actualPosition);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio145013");
			break;
		case 16:
			// Pause acts only when the chosen row is the service's current track of this same
			// playlist.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			if(audioService != null && playlist != null) {
				boolean requestRefresh = false;
				// If the chosen row is playing, playback stops before its cached size is reset to
				// 0; otherwise only the size is reset, which needs a bound cache service.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if(cacheService != null) {
						cacheService.setSize(playlist.getUri(actualPosition), 0);
					}
					requestRefresh = true;
				} else if(cacheService != null) {
					cacheService.setSize(playlist.getUri(actualPosition), 0);
					requestRefresh = true;
				}
				if(requestRefresh) {
					// The list is redrawn only when a cache value was changed.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 12:
			if(playlist != null) {
				AudioItem cursor = playlist.getItem(actualPosition);
				// Same download rules as the download-and-play case, without autoplay.
				if(cursor != null && cursor.isDownloadable() && !cursor.type.isLiveStream()) {
					if(cacheService != null) {
						cacheService.download(cursor.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", cursor.uri);
						cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback.
			if(playlist != null && cacheService != null) {
				AudioItem cursor = playlist.getItem(actualPosition);
				if(cursor != null) {
					cacheService.cancelDownload(cursor.uri);
				}
			}
			break;
		case 19:
			// Delete this file from the cache.
			//
			if(playlist != null) {
				AudioItem cursor = playlist.getItem(actualPosition);
				if(cursor != null) {
					if(cacheService != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent is
						// sent.
						cacheService.deleteCache(cursor.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", cursor.uri);
						startService(deleteIntent);
					}
				}
			}
			break;  
		default:
			return super.onContextItemSelected(item);
		}
		// Any case that matched reports the item as handled.
		return true;
	}

	private void setRingtoneWithPermission(int ringtoneType, int item) {
		// Check for the WRITE_EXTERNAL_STORAGE permission before setting the sound.
		pendingPermissionRequest = ringtoneType;
		// Both values are stored before asking, so the permission callbacks can complete the
		// request later.
		pendingRingtoneType = item;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Check to see if we should show an explanation to the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				// When a rationale is needed, a dialog explains the request first; its OK button
				// asks the system, while cancel, back or outside touch clears the pending values.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored type as request code, so onRequestPermissionsResult
							// can map the answer back to a sound type.
							ActivityCompat.requestPermissions(Radio145013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// The request code equals the type code 1, 2 or 3.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);       			
			}
		} else {             
			// The app already has permission.
			switch(ringtoneType) {
			// Maps the type code to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
			case 1:
				setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// No longer pending.
			pendingPermissionRequest = -1;
			// Cleared after a direct set so a later activity result cannot repeat it.
			pendingRingtoneType = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, 
									  DialogInterface.OnCancelListener cancelListener ) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers back and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	// Handle the outcome of the user decision
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types chosen in setRingtoneWithPermission, and
		// pendingRingtoneType carries the playlist position.
		switch (requestCode) {
		case 1:
			// An empty result array, which happens when the request is interrupted, is treated as
			// a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}        			
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);   					
			}            		        		
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after every result, including codes handed to the parent.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	private void requestWriteSettings(int ringtoneType, int item) {
		// Kept pending until onActivityResult, which resumes with the storage permission step if
		// writing settings was allowed.
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = item;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Let the user go to Android settings.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system write-settings screen for this application's package.
					intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
					startActivityForResult(intent, REQUEST_SETTINGS);
					break;
				default:
					// Cancel clears the pending request, so a later settings result does nothing.
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean retVal = true;
		// Below API 23 writing settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo)  {
		// Both fields are cleared at once so the dialogs and onDestroy no longer cancel a finished
		// task.
		trackInfoTask = null;
		pendingInfoItem = null;
		// Runs through the activity's handler, created on the main thread, so dialog work happens
		// there.
		if(handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				// Close the progress popup, then show the track info.
				removeDialog(3);
				// Dialog 3 is removed before dialog 2 is shown, and the scroll offset starts at
				// the top for a new result.
				setTrackInfo(item, trackInfo);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewStatus(item.uri);
			}
		});
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
		// The empty info is recognised by identity with ShoutcastInfo.empty(), not by its contents.
		if(trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			// Example: a station titled "Jazz" with song title "Blue" gives "Jazz", two line
			// separators, then "Blue".
			if(trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// status 0 counts as offline and any other value as online; the listener, peak,
			// maximum and bitrate lines follow, each ended by the line separator.
			trackInfoShoutcast = 
				getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			// Without stream info only the item title is shown, and the empty stream section is
			// hidden by onPrepareDialog.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Cleared so the artist, album and year sections stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewStatus(String streamUri) {
		// A null URI is never new; otherwise any URI different from lastStatusHtml is.
		return streamUri != null && !streamUri.equals(lastStatusHtml);
	}

	// Store the track info.
	//
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null only from the menu choice until the result
	 * arrives or the fetch fails or is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can stop the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from and saved to the instance state under the LastBad7Html key; isNewStatus
	 * compares stream URIs against it.
	 */
	volatile String lastStatusHtml;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused; removeDialog(3) forces the progress
		// dialog to be built again next time.
		Dialog dialog = null;
		switch(id) {
		case 2: // Track info dialog.
			// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
			dialog = alertDialogBuilder.setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			      @Override
			      public void onClick(DialogInterface saved, int which) {
			        // Both OK and cancel clear the flag, so a closed dialog is not refilled after
			        // a rotation.
			        showingTrackInfo = false;
			      }})
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3: // Progress dialog.
			// Indeterminate progress shown while the info task runs.
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the in-progress download.
					if(trackInfoTask != null) {
						// Cancels only when a fetch is running; the dialog is then removed so a
						// new fetch gets a fresh one.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	} 

	/**
	 * Inflated with no parent in onCreateDialog and reused on every prepare.
	 */
	private View trackInfoView;
	/**
	 * Saved and restored across rotations; showTrackInfo resets it to 0 for a new result.
	 */
	int trackInfoScrollY;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show, so it refills the views and, for dialog 3, starts a new fetch.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View divider;
		if(id == 2) {
			// Not filled while the flag is off, for example when the dialog is restored after it
			// was closed.
			if(!showingTrackInfo || trackInfoView == null) return;
			textView = trackInfoView.findViewById(R.id.title_text);
			if(textView != null) {
				// An empty or missing title falls back to the track_has_no_title string.
				if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			divider = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			// Each optional section below follows the same rule: heading, line and text are
			// visible only when the text is non-empty.
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(divider != null) divider.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(textView != null) textView.setVisibility(View.GONE);
			}
			divider = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(divider != null) divider.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(textView != null) textView.setVisibility(View.GONE);
			}
			divider = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(divider != null) divider.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(textView != null) textView.setVisibility(View.GONE);
			}
			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(divider != null) divider.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(textView != null) textView.setVisibility(View.GONE);
			}
			divider = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// For rotations. This moves the scrollbar to where it was when the dialog was closed.
					final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
					// Posted so the scroll happens after the new text has been laid out; it is
					// restored only when a description exists.
					if(scroller != null) {
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if(divider != null) divider.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(textView != null) textView.setVisibility(View.GONE);
			}
		} else if(id == 3) {
			// Dispatch rules: a stream uses MetadataFetchTask, an asset uses AssetInfoTask,
			// anything else uses StreamInfoTask. Each path returns once started. Only a null
			// item reaches the end, which just closes the progress popup.
			final AudioItem item = pendingInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// Only fetch the stream status if this is a different stream.
					if(isNewStatus(item.uri)) {
						// The field is set again because the item is read into a local first, and
						// the dialog cancel path clears the field.
						pendingInfoItem = item;
						MetadataFetchTask.DownloadListener listener = new Radio145013$15(this, item);
						MetadataFetchTask trackProcessor = new MetadataFetchTask(listener);
						// Stored so cancelling the progress dialog stops this fetch.
						trackInfoTask = trackProcessor;
						trackProcessor.execute(new String[]{item.uri});
						return;
					}
					// The same stream as before skips fetching; showTrackInfo gets
					// ShoutcastInfo.empty(), which setTrackInfo recognises by identity.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingInfoItem = item;
				TrackInfoListener innerInfoListener = new Radio145013$16(this, item);
				// The same listener serves both local assets and other items.
				if(item.isAsset()) {
					// Local asset, read from the app's assets.
					AssetInfoTask assetTask = new AssetInfoTask(innerInfoListener);
					trackInfoTask = assetTask;
					try {
						String sourceToLoad = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "Radio145013/radio_playlist_10" and URI "track.mp3" give
						// "Radio145013/radio_playlist_10/track.mp3"; an empty or null folder uses
						// the URI alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + sourceToLoad : sourceToLoad;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, which leads to the catch below.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						// Clears the fetch state so the dialogs and onDestroy no longer refer to a
						// failed task, then hands the item to the posted runnable.
						trackInfoTask = null;
						pendingInfoItem = null;
						if(handler != null) {
							handler.post(new Radio145013$17(this, item));
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is fetched from its URI.
				StreamInfoTask remoteTask = new StreamInfoTask(innerInfoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Reached only with no pending item, so the progress dialog is just removed.
			if(handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
				}
			});
		}
	}

	void showToast(final String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a rapid new message replaces the text rather than queuing
			// another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void setTimeText(final String timeText) {
		// The view is looked up lazily and cached; onStop does not clear it, unlike titleText.
		if(this.timeText == null) {
			this.timeText = findViewById(R.id.time_current);
			if(this.timeText != null) {
				this.timeText.setText(timeText);
			}
		} else {
			this.timeText.setText(timeText);
		}
	}

	private String statusText;

	void setTitleText(final String titleTextString) {
		// The text is recorded even when the view is missing, so saved state and the receivers see
		// the latest title.
		statusText = titleTextString;
		if(titleText == null) {
			titleText = findViewById(R.id.track_title);
			if(titleText != null) {
				titleText.setText(titleTextString);
			}
		} else {
			titleText.setText(titleTextString);
		}
	}

	/**
	 * Start SetRingtoneService to set the audio file as a ringtone, notification, or alarm sound.
	 */
	private void setRingtoneFromItem(int actualPosition, int ringtoneType) {
		// Make sure the storage device is available.
		//
		if(!isStorageMounted()) {
			// Checks run in order: storage mounted, playlist present, valid index, not a live
			// stream, and a phone radio for ringtones only.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index yields a null item and the error toast below.
		AudioItem item = playlist.isValidIndex(actualPosition) ? playlist.getItem(actualPosition) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(item.type.isLiveStream()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		} else if(!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// A phone without telephony cannot use a ringtone, but notification and alarm sounds
			// still go ahead.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, its playlist folder and the RingtoneManager type are passed on; the outcome
		// returns as a SetRingtoneReceiver broadcast.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have names; any other value throws, and every
		// caller here passes one of the three.
		if(type == RingtoneManager.TYPE_RINGTONE) {
			return getString(R.string.ringtone);
		} else if(type == RingtoneManager.TYPE_NOTIFICATION) {
			return getString(R.string.notification_sound);
		} else if(type == RingtoneManager.TYPE_ALARM) {
			return getString(R.string.alarm_sound);
		} else {
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private String buildNowPlayingText(AudioItem item) {
		// Result for a null item is the empty string.
		String trackTitle = "";
		if(item != null) {
			trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0) {
				String artistTitle = item.artist;
				String albumTitle = item.album;
				String year = item.year;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				boolean hasArtist = artistTitle != null && artistTitle.length() > 0 ? true : false;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0 ? true : false;
				boolean hasYear = year != null && year.length() > 0 ? true : false;
				// The parentheses are added only when at least one of artist, album or year is
				// present.
				if(hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if(hasArtist) {
						trackTitle += artistTitle;
						if(hasAlbum) {
							trackTitle += ", " + albumTitle;
						}
						if(hasYear) {
							trackTitle += ", " + year;
						}
					} else if(hasAlbum) {
						trackTitle += albumTitle;
						if(hasYear) {
							trackTitle += ", " + year;
						}
					} else if(hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// Remote items get their URI appended after a space.
				if(item.isRemote()) {
					trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
				}
			} else {
				// Without a title the URI alone is used, or the empty string if it is empty too.
				trackTitle = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
		}
		// An empty result is returned unformatted so callers can detect it and substitute the app
		// name.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onClick(View view) {
		// Transport and indicator views route here; a view id not listed does nothing.
		if(view == null) return;
		int controlId =  view.getId();
		if(controlId == R.id.play) {
			if(audioService != null) {
				// Play hands the service this playlist and resumes at its current index, or index
				// 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index is read at the time of the press, so a row chosen with prev or next is
				// the one played.
				playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				// Add a play event.
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio145013");
			}
		} else if(controlId == R.id.pause) {
			if(audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if(controlId == R.id.stop) {
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if(controlId == R.id.prev) {
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the list cursor moves and the rows are redrawn.
			if(isPlayingQueue()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(controlId == R.id.next) {
			if(isPlayingQueue()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if(playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(controlId == R.id.indicator_shuffle) {
			// Toggle the shuffle mode.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(controlId == R.id.indicator_repeat) {
			// Step through no repeat, repeat current, repeat all.
			switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
			// starts from OFF.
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

	// Implement an audio service receiver.
	//
	private AudioServiceReceiver audioReceiver;

	/**
	 * Registered in onStart for the service's state, text, position, track and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Action of the broadcast; the branches below compare it with each registered action.
			String action = intent.getAction();

			// Broadcasts about other playlists, or arriving while the service is unbound, are
			// ignored.
			if(!Radio145013.this.isPlayingQueue()) return;

			// Each state change redraws the list after updating the controls.
			if("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to name a PlayerState constant; a missing or unknown
				// name throws.
				switch(AudioService.PlayerState.valueOf(playerStateName)) {
					// A new track is starting: the title is taken from the service, pause is
					// shown, the blink stops and the position resets to 0:00.
					case Preparing:
						if(audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The title is cleared unless it already shows the no_track placeholder.
					case Stopped: 
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					// Full refresh, which also starts the once-a-second progress loop.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Play shows again and the time display starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// The rows are redrawn so they reflect the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seekbar only the time text follows the position.
				if(seekBar != null) {
					// Update the seekbar position.
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// Update the track position.
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track; while the service is stopped any other text is
				// blanked unless the title already shows no_track.
				String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				if(message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTitleText(message);
			} else if("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if(message != null) {
					setTitleText(message);
				}
			}
		}
	} 

	/**
	 * Reconciles cache records with the files on disk and the player state; the activity field
	 * must be set before execute, since doInBackground reads its fields.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * The activity whose playlist and services are read while the task runs.
		 */
		Radio145013 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Bring the cache states of the playlist items in line with the files on disk and the player state.
		 */
		@Override
		protected Boolean doInBackground(Object[] params) {
			// Without a playlist or a bound cache service nothing is changed and false is
			// returned.
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if(currentPlaylist != null && activity.cacheService != null) {
				// Both cache settings are read once per run.
				boolean caching = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the service bound, the player state is reconciled too; the branch below
				// only matches records to files.
				if(activity.audioService != null) {
					boolean queueActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when this playlist is not the one playing, so no
					// item counts as current.
					AudioItem playingTrack = queueActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					result = false;
					// The loop stops early once the task is cancelled.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;
						String cacheKey = item.uri;
						// Marks the one item that is the service's current track.
						boolean currentTrack = item.isSameAs(playingTrack);
						if(activity.cacheService.hasItem(cacheKey)) {
							CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
							// A record marked cached whose file is gone, or when caching is off,
							// loses the flag.
							if(cacheItem.cached) {
								// The file may have been removed behind our back.
								if(!(caching && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setFlag(cacheKey, false);
									result = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED record that is not flagged is flagged when its file
								// exists, and otherwise reset to NONE.
								if(caching && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setFlag(cacheKey, true);
								} else {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							// The state read here feeds the download and stopped rules below.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded when auto-download is on and the item is
							// downloadable and not a live stream.
							if(autoDownload && state == CacheItem.CacheState.QUEUED) {
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!queueActive || !currentTrack)) {
								// A record still marked playing or streaming that is no longer the
								// current track is set to STOPPED.
								activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current track gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped player leaves it as is.
						if(queueActive && currentTrack) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
								}
							} else {
								// Neither playing nor paused: the record is left unchanged and not
								// counted.
								if(!activity.audioService.isPaused()) continue;
								activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
							}
							result = true;
						}
					}
				} else {
					// Without the service only the file checks run.
					int count = activity.playlist.size();
					result = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;
						String cacheKey = item.uri;
						if(activity.cacheService.hasItem(cacheKey)) {
							CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
							if(cacheItem.cached) {
								// A cached record whose file is present is left alone and not
								// counted as a change.
								if(caching && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
								activity.cacheService.setFlag(cacheKey, false);
							} else {
								// Only DOWNLOADED records that are not flagged are reconsidered.
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if(caching && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setFlag(cacheKey, true);
								} else {
									activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// True when any record was changed, which tells onPostExecute to redraw.
			return result;
		}  
		@Override
		protected void onPostExecute(Boolean result) {
			// Rebind the list if any cache state changed.
			if(!isCancelled() && result && activity.recycler != null) {
				// Redraws only when not cancelled, something changed and the recycler still
				// exists.
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;

	private boolean isCachedFileAvailable(String fileName) {
		// Needs a bound cache service and a non-empty name; the file is checked at the path the
		// cache service maps the name to.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	// Implement an audio service connection object.
	//
	private boolean serviceBound = false;
	/**
	 * True from the bind request until onServiceConnected or an unbind.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set by the connection and cleared in onDestroy; onServiceDisconnected keeps the old
	 * reference.
	 */
	private AudioService audioService;

	/**
	 * Shared by onStart and playTrack, which both bind with it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through its serviceReference holder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// A service already paused on this playlist makes the time display blink right away.
			if(audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}
			// Share the playlist with the service.
			//
			if(playlist != null && audioService != null) {
				Playlist svcPl = audioService.getPlaylist();
				// A service playlist with items is adopted only if it has this playlist's
				// identity; a different non-empty one is left in place.
				if(svcPl != null && svcPl.size() != 0) {
					if(playlist.isSamePlaylist(svcPl)) {
						// Use the service's copy of the playlist.
						playlist = svcPl;
						// The service's object is adopted so that activity and service share one
						// current index and state.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(svcPl);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Autoplay can fire here or in refreshAdapter, whichever first sees both the
				// playlist and the service. Both flags are cleared afterwards, so a track is
				// auto-played at most once. As in refreshAdapter, playback starts only when the
				// service is stopped, or paused on a different playlist.
				boolean queueIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Computed once here; for example a stopped service always allows auto-play, while
				// one paused on this playlist never does.
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !queueIsActive);
				// The flags are cleared whether or not playback starts.
				if(autoPlayIndex >= 0) {
					if(mayStart) playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					if(mayStart) playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Not currently handled.
		}
	}

	// Implement an audio cache service connection object.
	//
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; the cache menu cases fall back to intents while it is
	 * null.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file first, then merges this station's cache file into it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio145013_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears the pending loader together with the cache binding.
			pendingInfo = null;
		}
	};

	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader pendingInfo;

	/**
	 * Hand the new playlist to the audio service, keeping the current track if the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; with no service playlist the new one
		// is handed over directly.
		if(audioService != null && newPlaylist != null) {
			Playlist svcPl = audioService.getPlaylist();
			if(svcPl != null) {
				// Called before the playlists are compared.
				Playlist.ensureInitialized();
				// Both callers have already set playlist to newPlaylist; the index is carried over
				// only when the service's object does not match it.
				if(!svcPl.matches((Object) playlist)) {
					// A service playing a different playlist is left untouched.
					if(!svcPl.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the item the service
					// plays.
					int previousActiveId = svcPl.getCurrentIndex();
					// Otherwise the playing item is looked up in the new list, first by item and
					// then by URI; example: service index 3 but the playing item now sits at 5
					// gives 5.
					if(previousActiveId == -1 || !AudioItem.areSame(svcPl.getItem(previousActiveId), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null) {
							previousActiveId = newPlaylist.indexOf(currentTrack);
							if(previousActiveId == -1) {
								previousActiveId = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							previousActiveId = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new playlist's own
					// current index.
					if(newPlaylist.isValidIndex(previousActiveId)) {
						newPlaylist.setCurrentIndex(previousActiveId);
					}
				}
				// The new playlist takes the service's player state whenever the service had a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// The service always ends up holding the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Implement a playlist manager receiver.
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Action of the manager's broadcast; the branches below compare it with each
			// registered action.
			String action = intent.getAction();
			if("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one with the old playlist's identity.
				boolean queueIsActive = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read from the old playlist before it is replaced, so the shuffle mode carries
				// over; repeat always restarts at OFF.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio145013_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					// The manager hands the playlist over through a static getter, not in the
					// intent.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// Passes the new playlist to the service when it shares an identity, keeping
					// its current track.
					syncServicePlaylist(playlist);
					// May trigger auto-play now that a playlist exists.
					refreshAdapter();
					// Saves the freshly loaded playlist back through the manager.
					savePlaylist();
					if(queueIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if(audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no usable saved copy, so the playlist is expanded from
				// resources.
				expandPlaylist();
			} else if("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as after a load, but without saving, since the expand request
				// asked the manager to save.
				boolean queueIsActive = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio145013_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if(queueIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when no playlist was delivered.
				cancelRefresh();
			} else if("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The local statusText shadows the field and only holds the manager's error state
				// name.
				String statusText = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// valueOf needs a CacheState constant name; an unknown name throws.
					CacheState expanderCacheState = CacheState.valueOf(statusText);
					switch(expanderCacheState) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only an expand error stops the spinner; save and load errors are ignored
						// here.
						case ERROR_EXPANDING:
							// Stop the refresh indicator.
							cancelRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is read directly with canWriteSettings rather than from resultCode.
		if (requestCode == REQUEST_SETTINGS) {
			// Continue setting the sound if the user allowed writing system settings.
			if (canWriteSettings()) {
				// Continues with the storage permission step for the stored type and position.
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				// Not allowed, so the pending sound request is dropped.
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneAvailable() {
		// Defaults to true when no TelephonyManager is available.
		boolean retval = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			// Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no phone radio.
			retval = telephonyManager.getPhoneType() !=  0;
		}
		return retval;
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes are recognised and leave the UI unchanged.
			if("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// What is the state of the user interface?
	//
	private SeekBar seekBar;
	/**
	 * Cached views; each is looked up lazily on first use and may stay null when the layout lacks
	 * it.
	 */
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Which visibility the next blink tick applies.
	 */
	private boolean blinkVisible = false;

	// Blinks the time display while playback is paused.
	//
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Alternates visibility on each tick; INVISIBLE keeps the layout space so nothing
			// shifts.
			if(timeText != null) {
				if(blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlink() {
		// Does nothing while timeText has not been looked up; otherwise it leaves the time
		// visible.
		if(blinkHelper != null && timeText != null) {
			blinkHelper.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		// Started when playback pauses, from the receiver or on connection.
		if(blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void resetSeekBar() {
		// The seekbar is looked up lazily and the time reset to 0:00.
		if(seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Update the interface elements that pertain to playback.
	 */
	private void updatePlayerUi() {
		// Nothing is updated unless the service plays this playlist.
		if(audioService != null && isPlayingQueue()) {
			if(audioService.isActive()) {
				// The title is fetched only when titleText is null, which playTrack and onStop
				// arrange by clearing it.
				if(titleText == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 shows as 0:00.
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying() && timeText != null) {
					// Any earlier post is removed first so only one progress loop runs; the first
					// tick comes after 1000 ms.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long cacheAge) {
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent expanderIntent = new Intent("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.action.LOAD", null, this, Radio145013_PlaylistManager.class);
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145013_playlist.json");
		// The manager uses this as the maximum age in milliseconds of the saved file it may reuse.
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
		startService(expanderIntent);
	}
	private void savePlaylist() {
		// The manager receives the current playlist through its static setter before the save
		// intent is sent; the PLAYLIST_SAVED broadcast needs no action.
		Intent expanderIntent = new Intent("com.mivorio.dev540689.app539132.Radio145013.PlaylistManager.action.SAVE", null, this, Radio145013_PlaylistManager.class);
		expanderIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145013_playlist.json");
		// The playlist is handed over directly rather than in the intent.
		Radio145013_PlaylistManager.setCurrentPlaylist(playlist);
		startService(expanderIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while playing this activity's
		// playlist.
		boolean showPause = isPlaying && isPlayingQueue();
		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} 

	// Show the refresh progress on the refresh action, or remember to do so once the menu exists.
	private void requestRefresh() {
		// The refresh item's action view becomes an indeterminate progress layout; without the
		// item the request is kept for onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
			return;
		}
		startProgressPending = true;
	}

	private void cancelRefresh() {
		// Restores the plain refresh icon and drops any spinner waiting for the menu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	// Keeps the seekbar and time display in step with the player.
	//
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service the loop simply ends.
			if(audioService != null) {
				if(seekBar == null) seekBar = findViewById(R.id.seekbar);
				if(seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 is still passed to the seekbar, while the time shows 0:00.
					if(pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						// Reposts itself every 1000 ms only while playing, so the loop ends on its
						// own when playback stops or pauses.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if(pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					// Without a seekbar the loop reposts on the time view instead.
					if(audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created on the first showToast call and reused afterwards.
	 */
	private Toast toast = null;
}
