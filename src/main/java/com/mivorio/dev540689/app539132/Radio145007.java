/*
 * Shows a radio playlist, drives playback through a bound AudioService, and keeps the on-screen
 * controls in step with the service's local broadcasts. onCreate either builds the playlist at
 * once from resource arrays or asks Radio145007_PlaylistManager to load or expand it; the manager
 * answers by broadcast to PlaylistManagerReceiver, which adopts the result. onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them again. Playback starts only once both the playlist and the bound service exist, through
 * refreshAdapter or playerConnection, guarded by needsInitialPlay and autoPlayTrack. Track-info
 * dialogs, context-menu download and sound actions with their permission round trips, and sharing
 * pass their in-flight state through the pending fields.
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

import com.mivorio.dev540689.app539132.Playlist.AdvanceMode;
import com.mivorio.dev540689.app539132.Playlist.RepeatMode;
import com.mivorio.dev540689.app539132.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen activity that listens to its own control buttons, to row clicks and to row context-menu
 * requests from PlaylistAdapter, so every user action on the list or the controls arrives at a
 * method of this class.
 */
public class Radio145007 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
	 * onStop, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcast;
	/**
	 * Name of the SharedPreferences file where setRepeatMode and setShuffleMode persist the chosen
	 * mode names; it is separate from getPreferences, which holds the list scroll position.
	 */
	private final static String prefsName = "com.mivorio.dev540689.app539132.AudioActivity";

	/**
	 * -1 means not yet resolved; onCreate fills it from AppConfig, and it names the app in share
	 * texts when no track text is available.
	 */
	int stationId = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in instance state and compared with the no_track string.
	 */
	private String statusText;
	private int swatchColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;

	/**
	 * Re-read from PodcastPreferences on every onStart, so a setting changed on another screen
	 * applies on return.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * The list this screen shows; it is replaced when the manager broadcasts a loaded or expanded
	 * playlist, or by the service's own instance when the bound service already holds the same
	 * playlist.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;

	/**
	 * Default ARGB tint with alpha 0xdf, used until applyToolbarColors replaces it with a theme or
	 * swatch colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * True when the resource arrays say the playlist must be built by Radio145007_PlaylistManager;
	 * then onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it and the flag is cleared.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Refresh menu item, captured in onCreateOptionsMenu only when a refresh action is wanted;
	 * null means the spinner cannot be attached yet.
	 */
	private MenuItem refreshItem;

	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; most playback actions
	 * do nothing while it is null.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until the connection arrives, so onStart does not bind twice
	 * and onStop can unbind a connection still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu; with these defaults only track info and share entries
	 * are added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;
	private boolean needRefreshAction;

	/**
	 * Created while the activity is constructed, so its posts run on the main thread; task
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader metadataLoader;

	/**
	 * Visibility the next blink tick will apply to the time view; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * True only on a fresh launch that did not come from the notification; the first play decision
	 * clears it, so playback starts at most once per launch.
	 */
	private boolean needsInitialPlay;
	/**
	 * Track index requested by the launching intent, or -1; it is consumed once and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Asks the shared helper whether the parent screen under the "material" key can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Shared by every instance of this activity because it is static.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray() {
		String[] activities = getResources().getStringArray(
				R.array.activity_000_classes);
		return activities;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145007_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The base onCreate runs first; it is expected to set the content view through the
		// setContentView override, so the findViewById calls below can succeed.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Radio145007_activity_title);

		// The control bar is a ViewStub swapped for radio_controls; an inflated id of -1 leaves
		// the ids inside that layout as they are, and the stub is hidden only when inflation
		// yields nothing.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not already cached and wired only when present, so a
		// control layout without some of them still works.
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

		// No null check here, so audio_main must contain R.id.recycler; playTrack and the
		// receivers later call getAdapter on it directly.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppConfig.getStationId(this);
		}
		// Becomes true when a track-info lookup was pending at save time; it then forces a
		// playlist load with a maximum age of 0.
		boolean saveAndResume = false;
		// Restores the dialog and toolbar state written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				saveAndResume = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}


		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null) {
			// The intent's track is honoured only on a fresh start, so a recreated activity, for
			// example after rotation, does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		// Example: launched from the launcher gives true; recreated after rotation, or opened from
		// the notification, gives false.
		needsInitialPlay = !(savedInstanceState != null || fromNotification);

		// When the manager is idle this screen decides how to obtain the playlist; when it is
		// busy, its coming broadcast will deliver the playlist instead.
		if (!Radio145007_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio145007_track_types,
					R.array.Radio145007_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Evaluates to 0 when track info was showing or pending, and to
				// DateUtils.DAY_IN_MILLIS otherwise; the value is passed as the manager's maximum
				// age.
				loadPlaylist(showingTrackInfo || saveAndResume
						? 0
						: (saveAndResume
								? 0
								: DateUtils.DAY_IN_MILLIS));
			} else {
				// Playlists that need no expansion are built here from the four resource arrays
				// and the assets folder, then shown at once by refreshAdapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Radio145007/radio_playlist_4";
				expander = expander.addTracks(this, R.array.Radio145007_track_files,
						R.array.Radio145007_track_titles,
						R.array.Radio145007_track_descriptions,
						R.array.Radio145007_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// In onCreate both playlist and audioService are still null, so getShuffleMode
				// yields SEQUENTIAL here.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				// The class name serves as the playlist id, the same id expandPlaylist gives its
				// playlist.
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		} else {
			// On a fresh start expandability is recomputed; on recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio145007_track_types,
						R.array.Radio145007_track_files);
				needRefreshAction = playlistExpandable;
			}
			// refreshItem is still null during onCreate, so this only sets startProgressWhenReady
			// and the spinner appears once the menu is built.
			if (Radio145007_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}


		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded in lastRotation.
		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);

	}

	/**
	 * Tints the control icons and time and title text. A color of -1 is the sentinel for taking
	 * the primary colour from the toolbar theme, so opaque white, which is -1 as an int, also
	 * takes the theme path; if the theme attribute is missing, primaryColor keeps its previous
	 * value.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		// secondaryColor is the theme's text colour for the chosen primary colour; it starts equal
		// to primaryColor in case the theme is missing.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryColor);
		}

		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		img = findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 means none was found, so the control bar background stays as it is; the text
	 * colour is passed on, and -1 there again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Lower-cases the fixed name and adds a suffix, giving "radio_event".
	 */
	private static String eventName() {
		String name = "Radio";
		return (name.toLowerCase() + "_event");
	}

	@Override
	public void onStart() {
		// Each start re-binds the service and registers the receivers that onStop removed.
		super.onStart();


		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Binding happens only when neither bound nor already binding; the connection callback
		// then sets serviceBound and clears nothing else.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent serviceIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START",
						null, this, AudioService.class);
				// The player type value 3 is the same one this class assigns to
				// audioService.playerType everywhere.
				serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
				bindService(serviceIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created only when null; onStop unregisters it and sets it back to null,
		// so every start and stop pair registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Actions the playlist manager broadcasts back after load, save and expand requests;
			// PlaylistManagerReceiver handles them.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is bound; playerConnection calls it again when the
		// connection arrives.
		refreshPlaybackUi();
	}

	/**
	 * Ids for the two managed dialogs, the track-info sheet and the indeterminate progress shown
	 * while looking the info up.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * View of the track-info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Running lookup task, or null; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri in isNewMetadata; saved and restored with the instance state.
	 */
	volatile String lastBad7Html;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; a non-null value is saved as GettingTrackInfo and restored
	 * in onCreate.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * Texts shown in the track-info dialog; each section is shown only when its string is
	 * non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Before API 23 the write-settings permission comes with install, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Can be called from a task listener, so the dialog work is posted to the main-thread handler.
	 * The task and pending item are cleared first, so a save before the post runs does not restart
	 * the lookup.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					// Reference comparison with the shared empty instance; an empty result falls
					// into the else branch and shows only the item title.
					if (info != null && info != ShoutcastInfo.empty()) {
						// Example: item title "Station" and song "Tune" give "Station", a blank
						// line, then "Tune".
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Only title, shoutcast block and description come from a lookup, so the other
					// sections are emptied and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first showDialog calls onCreateDialog, and every call then runs
					// onPrepareDialog, which fills the view from these fields.
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Null input returns false; any other string differing from lastBad7Html returns true.
	 */
	private boolean isNewMetadata(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Managed dialogs are created once per id and reused by the Activity until removeDialog drops
	 * them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID : {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing the flag on OK or cancel keeps a recreated activity
								// from reopening the sheet from saved state.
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
			case GETTING_TRACK_INFO_DIALOG_ID : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets the pending
				// item; with no task running the dialog simply closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			}
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, so the track-info views are refreshed and lookups are started here
	 * rather than where pendingItem is set.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID : {
				// Nothing to fill when the sheet is not meant to be showing or its view was never
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section has a heading, a divider line and a text view: all three are shown
				// when the value is non-empty and all three are set to GONE otherwise; the album,
				// year, shoutcast and description sections below follow the same rule.
				View headerView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// restore the scroll position of the description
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
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID : {
				// Live streams go through MetadataFetchTask; other items through AssetInfoTask for
				// bundled files or StreamInfoTask for remote ones, and each task reports to a
				// listener holding this activity and the item.
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						// When isNewMetadata is false, including a null uri, no fetch runs and the
						// sheet shows the plain item with empty info.
						if (isNewMetadata(pendingItem.uri)) {
							final AudioItem fItem = pendingItem;
							MetadataFetchTask.DownloadListener listener = new Radio145007TrackResolveListener(this, fItem);
							MetadataFetchTask metadataTask = new MetadataFetchTask(
									listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(pendingItem.uri);
						} else {
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						}
					} else {
						final AudioItem fItem = pendingItem;
						final TrackInfoListener streamListener = new Radio145007TrackInfoCallback(this, fItem);
						if (pendingItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(
									streamListener);
							trackInfoTask = task;
							try {
								String path = pendingItem.uri;
								// Example: folder "Radio145007/radio_playlist_4" and uri "a.mp3"
								// give "Radio145007/radio_playlist_4/a.mp3"; a null or empty
								// folder leaves the uri alone.
								String folder = playlist != null ? playlist.folder : "Radio145007/radio_playlist_4";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets()
										.openFd(path);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio145007ShowTrackInfoRunnable(this, fItem));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(
									streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(pendingItem.uri);
						}
					}
				} else {
					// With no pending item the progress dialog has nothing to wait for, so its
					// removal is posted to run after the prepare step finishes.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Menu group and row position carried across permission dialogs and the system settings
	 * screen; -1 means nothing pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Request code for the system write-settings screen; it is checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The result code is not used; whether the permission was granted is read back through
			// canWriteSettings, and when it was the storage check resumes with the stored group
			// and position.
			case REQUEST_CODE_WRITE_SETTINGS : {
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						checkStoragePermission(pendingRequestType,
								pendingItemIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only expandable playlists react on return: an EXPANDED manager status triggers a fresh
	 * expansion, SAVED a reload accepting a one-day-old file, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			CacheState status = Radio145007_PlaylistManager
					.getStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onUserLeaveHint() {

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause so refreshAdapter can restore it later.
		saveListPosition();

		// Cleared here and set again in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Repeats the ad load into the same content layout as onCreate.
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist for the next start unless the manager is already saving or expanding
		// it.
		if (playlistExpandable) {
			if (!Radio145007_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while still binding also drops the pending connection; both flags are reset so
		// the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached title view makes refreshPlaybackUi fetch the now-playing text again
		// after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// Stops the once-per-second progress updates posted on the time view.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

	}

	@Override
	public void onDestroy() {

		// A running lookup is cancelled so its listener does not post into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		// Stops the time-view blinking for good.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining state; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Writes the keys read back in onCreate; the pending item is stored only when a lookup is in
	 * flight.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBad7Html);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the sheet is open and its view exists;
		// otherwise the last stored offset is saved.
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
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);


	}

	/**
	 * Builds an empty playlist with this screen's folder, modes and id, hands it to the manager
	 * through its static setter, then starts the EXPAND action with the resource array ids and
	 * file name. The result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh spinner
	 * runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio145007_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145007/radio_playlist_4";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Playlist playlist = expander.build();
		Radio145007_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145007_track_files);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145007_track_titles);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145007_track_descriptions);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145007_track_types);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145007_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();

	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position and decides whether to start playback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio145007));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Both the playlist and the service are needed; when the service binds later,
		// playerConnection makes the same decision.
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 2 with a stopped service plays track 2; if the service is
			// already playing this playlist nothing is played, yet the request is consumed anyway.
			if (autoPlayTrack >= 0) {

				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no intent track and no initial play pending, the method ends here and
				// leaves needsInitialPlay as it is.
				if (!needsInitialPlay) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			needsInitialPlay = false;
		}

	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio145007");

	}

	/**
	 * Marks the position current, checks the adapter has an item there, then hands the playlist to
	 * the service and starts its play action with that index. Nothing starts while audioService is
	 * null.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		// A position outside the adapter's range gives no item, and the request is dropped.
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Forces refreshPlaybackUi to fetch the new now-playing text.
			trackTitleView = null;
			// After onServiceDisconnected audioService stays set but serviceBound is false, so the
			// play intent is also used to bind again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}

	}

	private SharedPreferences getPlayerPrefs() {
		SharedPreferences prefs;
		prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the local playlist, and stores its enum name under
	 * REPEAT_MODE with a synchronous commit; a non-empty text is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String name = mode.name();
				editor.putString("REPEAT_MODE", name);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * When connected it selects audio_cache.dat and merges Radio145007_cache.dat into it; on
	 * disconnect the loader is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio145007_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			metadataLoader = null;
		}
	};
	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that reconciles every playlist item's cache entry with the files on disk and
	 * with the player state. It returns a Boolean telling whether anything changed, and
	 * onPostExecute then redraws the list. The radio field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio145007 radio;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			boolean downloadIfQueued = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// When caching is disabled no file check is made, so fileExists stays false:
				// DOWNLOADED entries are reset to NONE and cached entries lose their flag.
				boolean matchFileSize = CacheSettings.isCacheEnabled();
				downloadIfQueued = CacheSettings.isAutoDownloadEnabled();
				boolean playingThisPlaylist = false;
				AudioItem currentItem = null;
				if (radio.audioService != null) {
					playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used, so no row
					// counts as current.
					currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				}
				String key;
				CacheItem.CacheState status;
				if (radio.audioService != null) {
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							key = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (radio.audioCacheService.hasItem(key)) {
								CacheItem cache = radio.audioCacheService.getItem(key);
								// An uncached entry in state DOWNLOADED is flagged cached when its
								// file exists and reset to NONE when not; either way the list
								// needs a redraw.
								if (!cache.cached) {
									if (cache.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (matchFileSize && radio.audioCacheService != null) {
											String path = cache.fileName;
											if (path != null && path.length() > 0) {
												fileExists = new File(radio.audioCacheService.getPath(path)).exists();
											}
										}
										if (fileExists) {
											radio.audioCacheService.setFlag(key, true);
										} else {
											radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								} else {
									// A cached entry whose file is gone loses its cached flag.
									boolean fileExists = false;
									if (matchFileSize && radio.audioCacheService != null) {
										String path = cache.fileName;
										if (path != null && path.length() > 0) {
											fileExists = new File(radio.audioCacheService.getPath(path)).exists();
										}
									}
									if (!fileExists) {
										radio.audioCacheService.setFlag(key, false);
										changed = true;
									}
								}
								status = cache.state;
								// Queued downloads start only with auto-download on and only for
								// downloadable items that are not live streams; a PLAYING or
								// STREAMING mark left on any other item is reset to STOPPED.
								if (downloadIfQueued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !current) {
										radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's state is written from the service even when it
							// has no cache entry yet: STREAMING or PLAYING while playing, PAUSED
							// while paused.
							if (playingThisPlaylist && current) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs; no playback states are
					// touched.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							key = item.uri;
							if (radio.audioCacheService.hasItem(key)) {
								CacheItem cache = radio.audioCacheService.getItem(key);
								if (!cache.cached) {
									if (cache.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (matchFileSize && radio.audioCacheService != null) {
											String path = cache.fileName;
											if (path != null && path.length() > 0) {
												fileExists = new File(radio.audioCacheService.getPath(path)).exists();
											}
										}
										if (fileExists) {
											radio.audioCacheService.setFlag(key, true);
										} else {
											radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								} else {
									boolean fileExists = false;
									if (matchFileSize && radio.audioCacheService != null) {
										String path = cache.fileName;
										if (path != null && path.length() > 0) {
											fileExists = new File(radio.audioCacheService.getPath(path)).exists();
										}
									}
									if (!fileExists) {
										radio.audioCacheService.setFlag(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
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
		protected final void onCancelled() {
		}

	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlayerState state = audioService.getState();
					// A paused player stops the blinking time view.
					if (state == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist existing = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, gets this screen's list; one
				// already holding the same playlist is adopted instead, so the current index and
				// state match what is playing; a different non-empty playlist is left alone.
				if (existing == null || existing.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(existing)) {
						playlist = existing;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existing);
						}
					}
				}

				// As in refreshAdapter, play starts only when the service is idle, or paused on a
				// different playlist. A track requested through the intent takes precedence, and it
				// is consumed once by resetting it to -1.
				boolean canPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsInitialPlay = false;
				} else if (needsInitialPlay) {
					if (canPlay) {
						playTrack(0);
					}
					needsInitialPlay = false;
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Applies the mode to both the local playlist and the service's, which may be different
	 * objects, and stores the enum name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist trackList = null;
		if (audioService != null) {
			trackList = audioService.getPlaylist();
		}
		if (trackList != null) {
			trackList.shuffleMode = mode;
		}
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String name = mode.name();
				editor.putString("PLAYLIST_MODE", name);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Takes the local playlist's mode first, then the service's, and falls back to SEQUENTIAL when
	 * neither exists; whatever the local playlist holds is returned unchanged.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads from the activity's own preferences; with nothing stored the list scrolls to row 0.
	 */
	void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index.
	 */
	void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base class's three-argument overload.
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
			// Saves the scroll position first because the expansion replaces the playlist and
			// refreshAdapter restores it afterwards.
			case R.id.refresh : {
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio145007");
				handled = true;
				break;
			}
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Repeat changes apply only when a playlist exists; otherwise handled stays false and
			// the base class sees the item.
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			// The shuffle cases leave handled false, so the item is also passed to super.
			case R.id.shuffle_mode_on : {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off : {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Example: an active service with now-playing text "Song" on a remote item gives the
			// listening_to text for "Song", a space, then the item's uri. Without an active
			// service the local current track is described; with no text at all the app name is
			// used.
			case R.id.share : {
				String listeningToText = "";
				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
							&& !text.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to,
								text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToText = describeTrack(playlist.getCurrentItem());
				}
				if (listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to,
							AppConfig.getAppName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * False whenever the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean yes = false;
		if (audioService != null && playlist != null) {
			yes = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return yes;
	}
	/**
	 * Each entry's item id is the row position and its group id the action, so
	 * onContextItemSelected can recover both; entries are added only for a valid row.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem selectedItem;
			selectedItem = playlist.getItem(position);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);

				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony.
			if (ringtoneEnabled) {
				if (isPhone()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Group ids read back in onContextItemSelected; the ringtone, notification and alarm values
	 * also serve as permission request codes in checkStoragePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_START_THIS = 14;
	private static final int MENU_GROUP_PLAY_THIS = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SET_PLAY_COUNT = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateContextMenu; unknown groups go to
		// super, handled ones return true.
		int position = item.getItemId();
		if (position != -1) {
			Intent intent = null;
			boolean changed = false;
			int menuItemGroupId = item.getGroupId();
			switch (menuItemGroupId) {

				// Sound actions first need the system write-settings permission from API 23 up,
				// then storage permission, and only then reach setSound.
				case MENU_GROUP_RINGTONE : {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(Radio145007.MENU_GROUP_RINGTONE,
									position);
						} else {
							showWriteSettingsDialog(Radio145007.MENU_GROUP_RINGTONE,
									position);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND : {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(Radio145007.MENU_GROUP_NOTIFICATION_SOUND,
								position);
						} else {
							showWriteSettingsDialog(Radio145007.MENU_GROUP_NOTIFICATION_SOUND,
								position);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND : {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(Radio145007.MENU_GROUP_ALARM_SOUND,
									position);
						} else {
							showWriteSettingsDialog(Radio145007.MENU_GROUP_ALARM_SOUND,
									position);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE : {
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem listItem = playlist.getItem(position);
							if (listItem != null) {
								// describeTrack returns an empty string for an item without title
								// and uri, and the app-name text is used instead.
								String listeningToText = describeTrack(listItem);
								if (listeningToText.length() == 0) {
									listeningToText = getString(R.string.listening_to,
											AppConfig.getAppName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case MENU_GROUP_TRACK_INFO : {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(position);
						if (listItem != null) {
							// The lookup itself starts in onPrepareDialog once the progress dialog
							// is shown.
							pendingItem = listItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY : {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(position);
						if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.nextRequestCode(). With flags 0, a PendingIntent matching an
							// existing one by component and request code would reuse the old one
							// and drop these extras.
							int requestCode = RequestCodes.nextRequestCode();
							// The play intent carries the track index, player type, playlist id,
							// manager prefix and title, so it can be fired later after the
							// download finishes.
							Playlist currentPlaylist = playlist;
							String title = listItem.title;
							Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
									Radio145007_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
							}
							// A PendingIntent for the manager's load intent on
							// Radio145007_playlist.json travels inside the play intent, with its
							// own request code.
							Intent loadIntent = Radio145007_PlaylistManager.createLoadIntent(this,
									"Radio145007_playlist.json");
							playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound the download is queued on it
								// directly; otherwise AudioCacheService is started with the
								// DOWNLOAD action, autoplay on and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(listItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
											listItem.uri);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio145007");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD : {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(position);
						if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
							// Same routing as download-and-play, but with autoplay off and no play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(listItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
										listItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD : {
					// Cancelling works only through a bound cache service.
					if (playlist != null && audioCacheService != null) {
						AudioItem listItem = playlist.getItem(position);
						if (listItem != null) {
							audioCacheService.cancelDownload(listItem.uri);
						}
					}
					break;
				}
				case MENU_GROUP_START_THIS :
				case MENU_GROUP_PLAY_THIS : {
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio145007");
					break;
				}
				case MENU_GROUP_PAUSE : {
					// Pause and stop act only when the row is the current item of the playlist the
					// service is playing; other rows are ignored.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				}
				case MENU_GROUP_STOP : {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				}
				// For the row now playing, playback is stopped before its cached size is set to 0;
				// for other rows only the size is reset, and only with a bound cache service. The
				// list is redrawn when something changed.
				case MENU_GROUP_SET_PLAY_COUNT : {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_DOWNLOAD : {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(position);
						if (listItem != null) {
							// With a bound cache service the entry is deleted directly; otherwise
							// the service is started with the DELETE action and the uri.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(listItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
										listItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default :
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Remembers the request, then asks for storage permission with the menu group as request code,
	 * either after a rationale dialog or at once. When the permission is already granted the sound
	 * is set now and the pending state cleared. Example: ringtone group 1 uses request code 1,
	 * which onRequestPermissionsResult maps to TYPE_RINGTONE.
	 */
	private void checkStoragePermission(int messageId, int position) {
		pendingRequestType = messageId;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Any button other than the positive one drops the pending
								// request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE :
										ActivityCompat
												.requestPermissions(
														Radio145007.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE :
									default :
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						messageId);
			}
		} else {
			switch (messageId) {
			case Radio145007.MENU_GROUP_RINGTONE :
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case Radio145007.MENU_GROUP_NOTIFICATION_SOUND :
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case Radio145007.MENU_GROUP_ALARM_SOUND :
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The position comes from pendingItemIndex, not from the result; an empty grantResults, as
	 * when the request is interrupted, sets no sound, and the pending state is cleared for every
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case Radio145007.MENU_GROUP_RINGTONE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case Radio145007.MENU_GROUP_NOTIFICATION_SOUND :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case Radio145007.MENU_GROUP_ALARM_SOUND :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package; its result
	 * returns to onActivityResult, which resumes the storage check with the values stored here.
	 * Negative or cancel clears them.
	 */
	private void showWriteSettingsDialog(int requestCode, int position) {
		pendingRequestType = requestCode;
		pendingItemIndex = position;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
						startActivityForResult(intent,
								REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);

	}

	/**
	 * A device without a TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhone() {
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and a ringtone needs telephony. The item, its folder and the sound type then go to
	 * SetRingtoneService, whose result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager ones throws; setSound passes only those three.
	 */
	private String getSoundName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends the URL when
	 * isUrlShown. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
	 * Without a title, the URL alone is used. A non-empty result is wrapped in the listening_to
	 * string. Otherwise an empty string is returned.
	 */
	private String describeTrack(AudioItem item) {
		String listeningToText = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = false;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				boolean haveAlbum = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				boolean haveYear = false;
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}

					text += ")";
				}
				// The uri is appended whenever item.isRemote() is true, whatever else the item
				// holds.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
				listeningToText = text;
			} else {
				// Without a title the uri alone is used, whether or not the item is remote.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningToText = item.uri;
				}
			}
		}
		return listeningToText.length() > 0
				? getString(R.string.listening_to, listeningToText)
				: "";
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go through the service when it plays this playlist; otherwise
	 * they only move the local current index and redraw, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent playIntent;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					{
						playIntent = new Intent(
								audioService.getPlayAction(), null,
								this, audioService.getClass());
						playIntent.putExtra(
								"com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
								playlist != null
										? playlist.getCurrentIndex()
										: 0);
						playIntent.putExtra(
								"com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
						startService(playIntent);

						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play",
								"Radio145007");

					}
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);

				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);

				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(previousIntent);

				} else {
					if (playlist != null) {
						playlist.previous();


						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(next);

				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);


						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and shows a toast with the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (currentRepeatMode) {
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * Replaces the refresh icon with an indeterminate progress view; before the menu exists the
	 * request is only remembered.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the icon and clears any deferred request, so a spinner asked for earlier will not
	 * appear later.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates only when the service plays this playlist. The title is fetched only when the cached
	 * title view was dropped, the time shows the position or "0:00", and while playing the first
	 * progress update is scheduled one second later.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {

					if (trackTitleView == null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater,
									1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				updatePlayButtons(playing);
			}
		}

	}

	/**
	 * Asks the manager to load Radio145007_playlist.json if not older than the given age; success
	 * arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent(
				"com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.action.LOAD", null,
				this, Radio145007_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145007_playlist.json");
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.action.SAVE", null,
				this, Radio145007_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145007_playlist.json");
		// The intent carries only the file name, so the playlist itself goes through the manager's
		// static setter before the service starts.
		Radio145007_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play in
	 * every other case.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean buttonsVisible = true;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				buttonsVisible = false;
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(buttonsVisible ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of stacking several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible; it is started for Playing,
	 * Preparing and Stopped states and stopped on Paused and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service plays, removing any queued copy first so at
	 * most one is pending on that view; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The view is looked up lazily and the text is dropped when the layout lacks it.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String titleText) {
		// Stored before the view check, so the text survives in instance state even when no title
		// view exists.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * service's current track selected when it is still in the playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist is a different object from the local playlist, the
				// index is carried over only if it is the same playlist; a different playlist
				// makes the method return without handing anything over.
				if (!existingPlaylist.matches((Object) playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = existingPlaylist.getCurrentIndex();
					// The old index is kept while it still points at the service's current item;
					// otherwise that item is looked up in the new playlist, first as an item and
					// then by uri, and an index of -1 leaves the new playlist's index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's player state before it is handed to
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reacts to service broadcasts only while the service plays this playlist, updating buttons,
	 * title, time and blinking to match the player state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE",
						0);
				// valueOf throws for a null or unknown state name, so the service must always send
				// a valid PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					case Paused : {
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					}
					case Playing : {
						refreshPlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped : {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears a real track title, while the no_track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing : {
						if (audioService != null) {
							String text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					default : {
						break;
					}
				}

				// The list is redrawn after every state change so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0, shown as the formatted time for 0.
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a real title already on screen is
				// replaced by an empty one.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a missing message changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

			}
		}

	}

	/**
	 * Adopts playlists delivered by the manager. LOADED and EXPANDED both take the manager's
	 * current playlist, reset repeat to OFF, keep the shuffle mode and hand it to the service;
	 * NOT_LOADED falls back to an expansion, and an ERROR status for expansion stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is swapped: true when the service has no playlist or
				// holds the one being replaced, and only ever with a service present.
				boolean replacingCurrent = false;
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if (existingPlaylist == null
							|| existingPlaylist.isSamePlaylist(playlist)) {
						replacingCurrent = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio145007_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					// A freshly loaded playlist is written back at once through the manager.
					savePlaylist();
					if (replacingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlayerState state = audioService.getState();
							if (state == AudioService.PlayerState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.stop();
								}
							}
						}
					}

				}
			} else if ("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacingCurrent = false;
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if (existingPlaylist == null
							|| existingPlaylist.isSamePlaylist(playlist)) {
						replacingCurrent = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio145007_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (replacingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}


				}

				// The spinner stops even when the manager had no playlist to deliver.
				stopRefreshAnimation();

			} else if ("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The status extra must be a CacheState name, since valueOf throws for any
					// other string.
					CacheState status = CacheState.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING : {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING : {
							break;
						}
						case ERROR_SAVING : {
							break;
						}
						default : {
							break;
						}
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
			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {

			}

		}

	}

}
