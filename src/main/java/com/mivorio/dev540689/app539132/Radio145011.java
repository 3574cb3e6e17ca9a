/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * track info, share and ringtone actions on each row. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved as JSON by Radio145011_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver swaps into the adapter and the service. onStart binds
 * the service and registers three receivers, and onStop undoes both, so those calls must stay
 * paired. Commands go out as startService intents, and AudioServiceReceiver maps state, position
 * and title broadcasts back onto the controls. Track info uses managed dialogs: PROGRESS_DIALOG
 * starts a fetch whose callback calls showTrackInfo, which opens TRACK_INFO.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio145011 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	/**
	 * Assigned only in audioConnection.onServiceConnected and cleared in onDestroy.
	 * onServiceDisconnected and onStop leave it set. Most commands null-check it and silently do
	 * nothing before the first connection.
	 */
	private AudioService audioService;
	/**
	 * Assigned when cacheConnection connects. The download, cancel and delete actions fall back to
	 * startService intents aimed at AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;
	private MetadataLoader metadataLoader;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistCacheTask metadataTask;
	/**
	 * True when showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
	 * replays the spinner from it, and it is kept across recreation in the saved bundle.
	 */
	private boolean refreshPending;
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request across the
	 * permission dialog, the system permission prompt and the write-settings screen. The value -1
	 * in either field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true on connection, and bindPending as soon as bindService is called.
	 * onStop unbinds when either is set, so a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean shareOptionEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set only
	 * for expandable playlists and survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * Last text given to setTitleText. It is saved and restored so the title line comes back after
	 * rotation, and the receivers compare it against the no_track string.
	 */
	private String statusText;
	private boolean titleBlink = false;
	/**
	 * Fresh launches that do not come from the notification auto-play track 0 once. autoPlayTrack,
	 * when it is 0 or more, names a specific track from the launch intent instead and takes
	 * precedence.
	 */
	private boolean autoPlay;
	private int autoPlayTrack = -1;
	private View trackInfoView;
	int stationId = -1;
	/**
	 * Compared against a track URI by hasNewBadHtml to decide whether a live-stream metadata fetch
	 * is started. It is persisted under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * These ids live in separate namespaces. RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND and SHARE
	 * are context-menu group ids and permission request codes, while TRACK_INFO and
	 * PROGRESS_DIALOG are managed dialog ids, so their equal values do not clash.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int TRACK_INFO = 2;
	private static final int PROGRESS_DIALOG = 3;
	private static final int ALARM_SOUND = 3;
	private static boolean initialized = true;
	private int toolbarColor;
	/**
	 * Static and shared by every instance, and consulted through isParentReachable with the key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reads the names of the allowed parent activities from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio145011_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers the local receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145011_activity_title);

		// Replaces the control stub with the radio_controls layout. With NO_ID the inflated view
		// keeps its own layout id, and the stub is hidden if inflation yields nothing.
		ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only when not already cached and are null-checked, because the
		// inflated controls may lack any of them.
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
		// Initialize the recycler view.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		// Set the default layout manager.
		layoutManager = new LinearLayoutManager(this);

		playlistView.setLayoutManager(layoutManager);
		// Read from AppConfig only if no station id has been set yet.
		if (stationId == -1) {
			stationId = AppConfig.getStationId(this);
		}
		boolean savedShowingTrackInfo = false;
		// Keys here mirror onSaveInstanceState one for one, and the dialog fields restored here
		// feed onPrepareDialog when the managed dialogs are re-shown.
		if (savedInstanceState != null) {
			// Restore the state of any dialogs.
			savedShowingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info fetch was running, so the activity behaves as
			// if the info dialog were open. This changes the playlist max age chosen below.
			if (pendingItem != null) {
				// Track info was being fetched.
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Get the track index, if specified.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(
				"AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(
				"fromNotification", false);
		}

		// Auto-play only on a genuine first launch, not when re-created and not when opened from
		// the notification.
		autoPlay = (((savedInstanceState == null)) && (!fromNotification));
		// When the manager is idle, an expandable playlist is requested from its saved JSON file,
		// and anything else is built synchronously from the four resource arrays and shown at
		// once.
		if (!Radio145011_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio145011_track_types,
				R.array.Radio145011_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				// With no info dialog showing or pending, a saved playlist up to one day old is
				// accepted. Otherwise the max age passed to loadPlaylist stays 0.
				if ((!showingTrackInfo) && (!savedShowingTrackInfo)) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.folder = "Radio145011/radio_playlist_8";
				expander = expander.addTracks(this,
					R.array.Radio145011_track_files,
					R.array.Radio145011_track_titles,
					R.array.Radio145011_track_descriptions,
					R.array.Radio145011_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			// The manager is already loading or expanding, so only the flags are computed (on a
			// fresh start) and the spinner is shown if an expansion is running. The reply
			// broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio145011_track_types,
					R.array.Radio145011_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio145011_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// The value -1 asks applyToolbarColors to take its colour from the toolbar theme rather
		// than from a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Tints play, pause and stop and colours the title and time text with primaryColor. The value
	 * -1 means the primary colour of the toolbar theme, kept at the 0xDFFFFFFF default if no
	 * toolbar theme resolves. Any other value is used as given, for example 0xFF336699 tints all
	 * three buttons with SRC_IN. secondaryColor is derived from the theme's text colour against
	 * that primary.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			// Use toolbar color.
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A real swatch (not -1) paints the control bar background, but the controls themselves are
	 * coloured from the toolbarColor argument. If that argument is -1 they fall back to the theme
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	/**
	 * Created with the activity, so posted runnables run on the thread that built it.
	 * showTrackInfo and onPrepareDialog use it to run dialog changes after the current call
	 * returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds "radio_event" from the lowercased literal.
	 */
	private static String getEventName() {
		return new String ("Radio".toLowerCase() +
			"_event");
	}

	/**
	 * Contents of the TRACK_INFO dialog. They are filled by showTrackInfo, read by onPrepareDialog
	 * and carried across recreation in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch.
	 * onDestroy and the progress dialog's cancel listener use them to stop it.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Reconciles the cache service's per-URI records with files on disk and with the service's
	 * playback state, then returns a Boolean telling whether any record changed. Its activity
	 * field must be assigned before execute, because doInBackground dereferences it at once.
	 * Cancellation is checked before each item.
	 */
	final class PlaylistCacheTask
		extends AsyncTask {
		Radio145011 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;
			if ((activity.playlist != null) &&
				(activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoQueueOnPlay = CacheSettings.isAutoDownloadEnabled();
				// With a bound audio service the scan also aligns the playing, streaming, paused
				// and stopped statuses. Without it, the else branch only checks files.
				if (activity.audioService != null) {
					boolean savePlaylist = false;
					boolean samePlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a foreign playlist the current item is AudioItem.empty(), so no row
					// counts as the current track.
					AudioItem currentItem =
						samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && (!isCancelled()); index++) {
						AudioItem item =
							activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
									activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// Audio is stored on local storage.
									boolean isCacheFile = false;
									// When caching is disabled, isCacheFile stays false, so every
									// cached flag is cleared. Example: cached is true and the file
									// is missing, so setFlag false is called and a save is marked.
									if (cacheEnabled &&
										(activity.cacheService != null)) {
										String cacheFilename = cacheItem.fileName;
										if ((cacheFilename != null) &&
											(cacheFilename.length() > 0)) {
											String cacheFile =
												activity.cacheService.getPath(cacheFilename);
											isCacheFile =
												new File(cacheFile).exists();
										}
									}
									if (isCacheFile == false) {
										activity.cacheService.setFlag(uri, false);
										savePlaylist = true;
									}
								} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
									boolean isCacheFile = false;
									if (cacheEnabled &&
										(activity.cacheService != null)) {
										String cacheFilename = cacheItem.fileName;
										if ((cacheFilename != null) &&
											(cacheFilename.length() > 0)) {
											String cacheFile =
												activity.cacheService.getPath(cacheFilename);
											isCacheFile =
												new File(cacheFile).exists();
										}
									}
									if (isCacheFile) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
									}
									savePlaylist = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// With automatic download on, a QUEUED record starts downloading,
								// but only for downloadable items that are not live streams.
								if (autoQueueOnPlay && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) &&
										(item.type.isLiveStream() == false)) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
									(cacheStatus == CacheItem.CacheState.STREAMING)) {
									if ((samePlaylist == false) ||
										(isCurrentTrack == false)) {
										activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
										savePlaylist = true;
									}
								}
							}
							// The current track's status is rewritten from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. A stopped service
							// leaves it untouched.
							if ((samePlaylist) && (isCurrentTrack)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
									}
									savePlaylist = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
									savePlaylist = true;
								}
							}
						}
					}
					needsUpdate = savePlaylist;
				} else {
					// Without the audio service, only file consistency is checked. The continue
					// statements skip the save mark when a cached file is present or when the
					// record is in neither the cached nor the DOWNLOADED state.
					boolean savePlaylist = false;
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && (!isCancelled()); index++) {
						AudioItem item =
							activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
									activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// Audio is stored on local storage.
									boolean isCacheFile = false;
									if (cacheEnabled &&
										(activity.cacheService != null)) {
										String cacheFilename = cacheItem.fileName;
										if ((cacheFilename != null) &&
											(cacheFilename.length() > 0)) {
											String cacheFile =
												activity.cacheService.getPath(cacheFilename);
											isCacheFile =
												new File(cacheFile).exists();
										}
									}
									if (isCacheFile) {
										continue;
									}
									activity.cacheService.setFlag(uri, false);
								} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
									boolean isCacheFile = false;
									if (cacheEnabled &&
										(activity.cacheService != null)) {
										String cacheFilename = cacheItem.fileName;
										if ((cacheFilename != null) &&
											(cacheFilename.length() > 0)) {
											String cacheFile =
												activity.cacheService.getPath(cacheFilename);
											isCacheFile =
												new File(cacheFile).exists();
										}
									}
									if (isCacheFile) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								savePlaylist = true;
							}
						}
					}
					needsUpdate = savePlaylist;
				}
			}
			return Boolean.valueOf(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The adapter is redrawn only when the scan changed something and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean updatePlaylist = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if ((updatePlaylist) &&
					(activity.playlistView != null)) {
					RecyclerView.Adapter adapter =
						activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Clears the pending fetch first, so onDestroy will not cancel a finished task. It then posts
	 * the dialog work to the handler, so it runs there whichever thread the fetch callback uses.
	 * Example: a station titled "Jazz" with song "Blue" gets "Jazz", two line separators, then
	 * "Blue" as the title. Artist, album and year are blanked so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable () {
				public void run() {
					// Remove the progress dialog.
					removeDialog(PROGRESS_DIALOG);
					// The empty ShoutcastInfo is compared by reference. In that case no server
					// block is shown and the plain track title is used.
					if ((info == null) ||
						(info == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String property =
							System.getProperty("line.separator");
						// Show shoutcast metadata.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
								property +
								property +
								info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online text, followed by lines for current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString (
							(info.status != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + property +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
							getString(R.string.metadata_max_listeners, info.maxListeners) + property +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the text is non-null and differs from lastBadHtml. While lastBadHtml is null,
	 * every non-null URI counts as new, so the live-stream metadata fetch is started.
	 */
	private boolean hasNewBadHtml(String newText) {
		return ((newText != null) && (!newText.equals(lastBadHtml)));
	}

	/**
	 * Binds the audio service once, using the START action and player type 3, unless a bind is
	 * already held or pending. It then registers the three local receivers. Each is created only
	 * when null, and onStop nulls them, so repeated starts never register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);
		if ((!serviceBound) &&
			(!bindPending)) {
			Intent start = new Intent("com.mivorio.dev540689.app539132.audio.action.START",
				null,
				this,
				AudioService.class);
			bindPending = true;
			start.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE",
				3);
			bindService(start,
				audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver
					(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver
					(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver
					(playlistReceiver, filter);
			}
		}
		// Applies the current service state to the controls. On the first start audioService is
		// still null, so nothing changes until onServiceConnected repeats this call.
		updatePlaybackUi();
	}

	/**
	 * For expandable playlists, the manager's last status decides whether to repeat an expansion
	 * or reload the saved file with a one-day limit. Any other status leaves the playlist as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			CacheState status = Radio145011_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				// Expand again:
				expandPlaylist();
			} else if (status == CacheState.SAVED) {
				// Load again.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

		// Stores the scroll position and the playlist's player state and index in the activity
		// preferences before the activity may be stopped.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
	 * scan and unbinds. The receivers are unregistered and nulled so onStart can register fresh
	 * ones.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio145011_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinding also when only bindPending is set releases a connection that bindService
		// already registered but that never reported back.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing titleView makes updatePlaybackUi re-read the title on return, because it only
		// sets the title while titleView is null. Clearing seekBar forces a fresh lookup.
		titleView = null;
		seekBar = null;

		hideRefreshAction();

		// Blinking and the position updates start again from onServiceConnected on return.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressRunnable);
		}
	}

	@Override
	public void onDestroy() {
		// Stops a running track-info fetch so its callback does not post dialogs to a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * True only with a bound service, a local playlist, and isSamePlaylist reporting that the
	 * service is playing it. Receivers and controls use this to ignore playback that belongs to
	 * another screen.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingPlaylist =
			((audioService != null) &&
			(playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist())));
		return playingPlaylist;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state. onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save the state of any dialogs.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the key is omitted, and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",
			refreshPending);
		bundle.putBoolean("NeedRefreshAction",
				needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		bundle.putString("StatusText",
				statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);

	}

	/**
	 * Builds an empty playlist shell with the folder, load mode, shuffle and repeat settings and
	 * the class name as its id, then stores it in the manager's static slot. Unlike the
	 * synchronous path in onCreate, no addTracks call is made here; the track resource ids travel
	 * in the EXPAND intent instead, together with the file name and a request to save afterwards.
	 * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent manager = new Intent("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio145011_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.folder = "Radio145011/radio_playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Playlist playlist = expander.build();
		Radio145011_PlaylistManager.setCurrentPlaylist(playlist);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio145011_track_files);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio145011_track_titles);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio145011_track_descriptions);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio145011_track_types);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
				"Radio145011_playlist.json");
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(manager);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
	 * saved scroll position. A pending autoplay is then tried once a service is bound. Example:
	 * launched with AutoPlayTrack 4 and the service stopped, track 4 plays and both autoplay
	 * markers are cleared. With no service yet, nothing is consumed and onServiceConnected makes
	 * the same decision.
	 */
	private void updateAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio145011));
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null) {
			if (audioService != null) {

				if (autoPlayTrack >= 0) {
					boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay never interrupts playback. It starts only when the service is
					// stopped, or paused on a different playlist.
					if ((audioService.isStopped()) ||
						((audioService.isPaused()) &&
						(samePlaylist == false))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (!autoPlay) {
					return;
				} else {
					// Auto play first track.
					boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped()) ||
						((audioService.isPaused()) &&
						(samePlaylist == false))) {
						playTrack(0);
					}
				}
				autoPlay = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row without a valid adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play",
				"Radio145011");
		}
	}

	/**
	 * Moves the playlist cursor, resolves the row through the adapter, and sends the play action
	 * with the index via startService so playback outlives the binding. Nothing is sent without a
	 * bound service. playlistView must already exist. Clearing titleView lets updatePlaybackUi
	 * refresh the title for the new track.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent start = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				start.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
				startService(start);
				titleView = null;
				// If no binding is held, the same intent is also used to bind, and the UI update
				// waits for onServiceConnected.
				if (!serviceBound) {
					bindPending = true;
					bindService(start,
						audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Preferences file where the repeat and shuffle choices are persisted under their enum names.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity",
			MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the local playlist and commits it synchronously. A toast
	 * is shown only for a non-empty message, so menu choices pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) &&
			(message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The mode is written both to the local playlist and to whatever playlist object the service
	 * holds, so the two stay in step even when they are different instances.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist curPlaylist = null;
		if (audioService != null) {
			curPlaylist = audioService.getPlaylist();
		}
		if (curPlaylist != null) {
			curPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) &&
			(message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The mode comes from the local playlist, then from the service, and otherwise defaults to
	 * SEQUENTIAL. The persisted preference is not read here.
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

	/**
	 * Scrolls to the index saved by savePlaybackState, or to 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row, using 0 when none is fully visible (for example an
	 * empty list). The playlist's player state and current index are added when a playlist exists.
	 * Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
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

	private int displayRotation = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon. When sharing is off it is
		// removed entirely.
		if (shareOptionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered for the spinner only when needRefreshAction is
		// set. A spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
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
		boolean itemHandled = false;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			case R.id.refresh:
				// Save playback state, otherwise the playlist gets rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh",
					"Radio145011");
				itemHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					itemHandled = true;
				}
				break;
			// With an active service the text is built from its now-playing text, unless that
			// equals no_track, followed by the URI for remote items. Example: status "Song" and a
			// remote stream give listening_to("Song") followed by a space and the URI. Otherwise
			// the playlist's current item is formatted, and the app name is the last fallback.
			case R.id.share:
				// Create 'Listening to...' text.
				String title = "";
				if ((audioService != null) &&
					(audioService.isActive() == true)) {
					String status = audioService.getNowPlayingText();
					if ((status != null) &&
						(status.length() > 0) &&
						(!status.equals(getString(R.string.no_track)))) {
						title = getString(R.string.listening_to,
							status);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) &&
						(audioItem.isRemote())) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + audioItem.uri;
					}
				} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildNowPlayingText(currentItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
						AppConfig.getAppName(this, stationId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(share);
				itemHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
				// Shuffle choices are applied but reported as unhandled, so the base class also
				// receives the selection below.
				itemHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
				itemHandled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				itemHandled = true;
				break;
		}

		if ((itemHandled == false) &&
			(super.onOptionsItemSelected(item))) {
			itemHandled = true;
		}

		return itemHandled;
	}

	/**
	 * Each entry uses the list index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. An invalid index yields an empty menu. With the flags as
	 * declared, only the track info and share entries are added.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int listIndex) {
		// Note: Context menu is shown before service is set up.
		if ((playlist != null) &&
			(playlist.isValidIndex(listIndex))) {
			AudioItem audioItem =
				playlist.getItem(listIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// The track info is always shown (menu group 6).
				menu.add(6, listIndex,
					0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone, as judged by hasTelephony.
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					// Device does have a phone.
					menu.add(RINGTONE, listIndex,
						0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND, listIndex,
					0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND, listIndex,
					0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, listIndex,
					0, R.string.audio_context_menu_share);
			}
		}
	}

	private static final int SHARE = 4;

	/**
	 * The item id carries the list index and the group id selects the action. An id of -1 and any
	 * unknown group go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		int listIndex = item.getItemId();

		if (listIndex != -1) {
			handled = true;
			boolean changed = false;
			switch (item.getGroupId()) {
				case SHARE:
					// Handle Share action.
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem audioItem =
								playlist.getItem(listIndex);
							if (audioItem != null) {
								// Create 'Listening to...' text.
								String title = buildNowPlayingText(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
										AppConfig.getAppName(this, stationId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				case RINGTONE:
					if (ringtoneEnabled) {
						// Request required permissions.
						if (canWriteSettings()) {
							requestWritePermission(RINGTONE, listIndex);
						} else {
							requestWriteSettings(RINGTONE, listIndex);
						}
					}
					break;
				case NOTIFICATION_SOUND:
					if (notificationEnabled) {
						// Request required permissions.
						if (canWriteSettings()) {
							requestWritePermission(NOTIFICATION_SOUND, listIndex);
						} else {
							requestWriteSettings(NOTIFICATION_SOUND, listIndex);
						}
					}
					break;
				case ALARM_SOUND:
					if (alarmEnabled) {
						// Request required permissions.
						if (canWriteSettings()) {
							requestWritePermission(ALARM_SOUND, listIndex);
						} else {
							requestWriteSettings(ALARM_SOUND, listIndex);
						}
					}
					break;
				// Opening PROGRESS_DIALOG triggers onPrepareDialog, which starts the fetch for
				// pendingItem.
				case 6:
					if (playlist != null) {
						// Show track info.
						AudioItem audioItem =
							playlist.getItem(listIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					// Download the track and play it when ready.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem(listIndex);
						if ((audioItem != null) &&
							(audioItem.isDownloadable()) &&
								(audioItem.type.isLiveStream() == false)) {
							// Each PendingIntent gets a fresh request code so it stays distinct
							// from earlier ones. The play intent carries the index, player type,
							// playlist id, manager prefix, title, and a second PendingIntent that
							// reloads the saved playlist file.
							int requestId =
								RequestCodes.nextRequestCode();
							Playlist currentPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent play = new Intent(
								"com.mivorio.dev540689.app539132.audio.action.PLAY",
								null, this, AudioService.class);
							play.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
								listIndex);
							play.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE",
								3);
							if (currentPlaylist != null) {
								play.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							play.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
								Radio145011_PlaylistManager.getActionPrefix());
							if (trackTitle != null) {
								if (!trackTitle.isEmpty()) {
									play.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", trackTitle);
								}
							}
							String playlistFilename =
								"Radio145011_playlist.json";
							Intent loadPlaylist = Radio145011_PlaylistManager.createLoadIntent(this,
								playlistFilename);
							int loadId =
								RequestCodes.nextRequestCode();
							PendingIntent loadListPending =
								PendingIntent.getService(this,
									loadId,
									loadPlaylist, 0);
							play.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
								loadListPending);
							PendingIntent pendingIntent =
								PendingIntent.getService(this,
									requestId,
									play, 0);
							// Hands the play PendingIntent to the cache service's enqueueDownload.
							// Without a bound cache service the same data goes out as a DOWNLOAD
							// intent with AUTOPLAY set.
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri,
										false,
										true,
										pendingIntent);
								} else {
									// Start service.
									Intent service = new Intent(
										"com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
									service.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
										audioItem.uri);
									service.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
									service.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(service);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play",
									"Radio145011");
							} else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download the track.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem(listIndex);
						if ((audioItem != null) &&
							(audioItem.isDownloadable()) &&
								(!audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								// Start service.
								Intent service = new Intent(
									"com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								service.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
									audioItem.uri);
								service.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				case 13:
					// Cancel the download.
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem =
								playlist.getItem(listIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14:
					// Play the track.
					playTrack(listIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play",
						"Radio145011");
					break;
				case 15:
					// Play the track.
					playTrack(listIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play",
						"Radio145011");
					break;
				case 16:
					// Pause playback.
					if (audioService != null) {
						// Pause is sent only if the row is the current track of the playlist the
						// service is playing. Other rows are ignored.
						boolean playingPlaylist =
							((playlist != null) &&
							(playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(listIndex)));
						if (playingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					// Stop playback.
					if (audioService != null) {
						boolean playingPlaylist =
							((playlist != null) &&
							(playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(listIndex)));
						if (playingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Stop playback and reset the cached track.
					if ((audioService != null) && (playlist != null)) {
						boolean playingPlaylist =
							((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(listIndex)));
						if (playingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setSize(
									playlist.getUri(listIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setSize(
								playlist.getUri(listIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Remove the track from the cache.
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem(listIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							} else {
								// Start service.
								Intent service = new Intent(
									"com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
								service.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
									audioItem.uri);
								startService(service);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stores the request first, because the rationale dialog and the system prompt both finish
	 * asynchronously. If storage permission is missing, the request code passed to the system is
	 * the ringtone type constant, which onRequestPermissionsResult switches on. If it is already
	 * granted, the sound is set at once and the pending pair is cleared.
	 */
	private void requestWritePermission(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button requests the permission again, using the
								// stored type as the request code.
								ActivityCompat.requestPermissions(Radio145011.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE:
					setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND:
					setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND:
					setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons, and the callers tell the buttons apart by the which
	 * argument. Dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The request code doubles as the sound type. An empty result array means the prompt was
	 * dismissed, and nothing is set. The pending pair is cleared for every request code, including
	 * ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On confirmation, opens the system write-settings screen for this package with request code
	 * 50. onActivityResult resumes from there. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent manageWriteSettings =
								new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							manageWriteSettings.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
							startActivityForResult(manageWriteSettings, 50);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Before Android M no special grant exists, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Managed dialogs are created once and reused. Their contents are filled on every show by
	 * onPrepareDialog, which is why removeDialog is used when a fresh instance is needed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO:
				// Create the track info dialog.
				trackInfoView = LayoutInflater.from(this).
					inflate (R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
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

			case PROGRESS_DIALOG: {
				// Create the progress dialog.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch and discards the dialog, but only if a
							// task is recorded. Otherwise the dialog simply closes.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(PROGRESS_DIALOG);
							}
						}
					});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each optional row (artist, album, year, Shoutcast, description) is shown only for
			// non-empty text and hidden completely otherwise. A missing title falls back to
			// track_has_no_title.
			case TRACK_INFO:
				// Show the track info dialog.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText =
							trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if ((trackInfoTitle != null) &&
								(trackInfoTitle.length() > 0)) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(
									getString(R.string.track_has_no_title));
							}
						}
						View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
						View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
						TextView artistText =
							trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) &&
							(trackInfoArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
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
						View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
						View albumLine =
							trackInfoView.findViewById(R.id.album_line);
						TextView albumText =
							trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) &&
							(trackInfoAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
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
						View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
						View yearLine =
							trackInfoView.findViewById(R.id.year_line);
						TextView yearText =
							trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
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
						// Shoutcast info.
						View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText =
							trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) &&
							(trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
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
						View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText =
							trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posting delays the scroll until the text has been laid out,
									// so the offset saved before rotation can be reached.
									scrollView.post(new Runnable() {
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
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case PROGRESS_DIALOG:
				// Chooses how track info is fetched. Live streams query the stream server through
				// MetadataFetchTask. Asset tracks are read from the APK with AssetInfoTask. Anything else
				// is fetched by URL with StreamInfoTask. Each path stores its task in
				// pendingTask, so cancelling the dialog or destroying the activity can stop it.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Get metadata from Shoutcast server.
						if (hasNewBadHtml(item.uri)) {
							pendingItem = item;
							MetadataFetchTask.DownloadListener cacheInfoCallback =
								new Radio145011MetadataCallback(this, item);
							MetadataFetchTask downloader =
								new MetadataFetchTask(cacheInfoCallback);
							pendingTask = downloader;
							downloader.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item,
							ShoutcastInfo.empty());
						return;
					}
					pendingItem = item;
					TrackInfoListener infoCallback =
						new Radio145011TrackInfoCallback(this, item);
					TrackInfoTask newTask;
					if (item.isAsset()) {
						// Track is an asset file.
						newTask = new AssetInfoTask(infoCallback);
						pendingTask = newTask;
						try {
							String filename =
								item.uri;
							// The asset path is the playlist folder plus the URI, or the URI alone
							// for an empty folder. Example: folder "Radio145011/radio_playlist_8"
							// and URI "a.mp3" open "Radio145011/radio_playlist_8/a.mp3".
							String assetFolder = (playlist != null) ?
								playlist.folder : "Radio145011/radio_playlist_8";
							String filepath;
							if ((assetFolder == null) ||
								("".equals (assetFolder))) {
								filepath = filename;
							} else {
								filepath = assetFolder + "/" + filename;
							}
							newTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(filepath) });
						} catch (IOException e) {
							e.printStackTrace();

							// On an open failure the pending state is cleared, and a post removes
							// the progress dialog and reports the error after onPrepareDialog
							// returns.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// The handler will run on the current thread's message queue.
								handler.post(new Runnable () {
									public void run() {
										removeDialog(PROGRESS_DIALOG);
										Toast.makeText(Radio145011.this,
												R.string.failed_to_get_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Track is at a URL.
						newTask = new StreamInfoTask(infoCallback);
						pendingTask = newTask;
						newTask.execute(new String[] { item.uri });
					}
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dropped by a post, outside this preparation call.
				if (handler != null) {
					// The handler will run on the current thread's message queue.
					handler.post(new Runnable () {
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. If access was granted and a request
		// is still pending, the flow continues with the storage permission step.
		if (requestCode == 50) {
			// Try writing again if possible.
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) &&
						(pendingTrackIndex != -1)) {
					requestWritePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Can't write, so stop trying.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats a device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. If the service
	 * is unavailable, it assumes a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager tele = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (tele != null) {
			if (tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			}
		} else {
			// Could be a phone, so assume it is.
			hasTelephony = true;
		}
		return hasTelephony;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and a phone whenever the type is a ringtone. Then SetRingtoneService is started
	 * with the item, its folder and the type. Each failed check shows its own toast.
	 */
	private void setMediaAsRingtone(int trackIndex, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() ||
								(type != RingtoneManager.TYPE_RINGTONE)) {
							Intent ringtone = new Intent (this, SetRingtoneService.class);
							ringtone.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
							ringtone.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							ringtone.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtone);
						} else {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the alarm, notification and ringtone types are valid. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String text;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}

	private static boolean isStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends a shareable URI.
	 * For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With no title,
	 * the URI alone is used. A non-empty result is wrapped in listening_to; otherwise "" is
	 * returned.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) &&
				(title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) &&
					(artist.length() > 0));
				boolean hasAlbum = ((album != null) &&
					(album.length() > 0));
				boolean hasYear = ((year != null) &&
					(year.length() > 0));
				// Example: title "Song" with only album "B" gives "Song (B)". With no artist,
				// album or year, the parentheses are omitted.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					boolean separatorNeeded = false;
					if (hasArtist) {
						title += artist;
						separatorNeeded = true;
						if (hasAlbum) {
							if (separatorNeeded) {
								title += ", ";
							}
							title += album;
							separatorNeeded = true;
							if (hasYear) {
								if (separatorNeeded) {
									title += ", ";
								}
								title += year;
								separatorNeeded = true;
							}
						} else if (hasYear) {
							if (separatorNeeded) {
								title += ", ";
							}
							title += year;
							separatorNeeded = true;
						}
					} else if (hasAlbum) {
						title += album;
						separatorNeeded = true;
						if (hasYear) {
							if (separatorNeeded) {
								title += ", ";
							}
							title += year;
							separatorNeeded = true;
						}
					} else if (hasYear) {
						title += year;
						separatorNeeded = true;
					}
					title += ")";
				}
				text = title;
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String source = audioItem.uri;
				if ((source != null) &&
					(source.length() > 0)) {
					text = audioItem.uri;
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Play, pause and stop need a bound service and otherwise do nothing. Previous and next go
	 * through the service only while it plays this playlist; otherwise they move the local cursor
	 * and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Mark this activity as playing playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Start playback.
					Intent start = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// Playback resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					start.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					start.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
					startService(start);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play",
						"Radio145011");
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause playback.
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
							playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter =
							playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode. Without a playlist the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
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
			}
		}
	}

	/**
	 * Puts an indeterminate progress view on the refresh item. If the menu is not built yet,
	 * refreshPending is set so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshPending = false;
	}

	/**
	 * Acts only while the service plays this playlist. A position of -1 shows "0:00". While
	 * playing, it schedules progressRunnable one second later to start the ticking.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) &&
			(isPlayingPlaylist())) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to read the saved JSON file, passing the max age along with the file name.
	 * The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expiryMillis) {
		String filename = "Radio145011_playlist.json";
		Intent manager = new Intent("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.LOAD",
			null, this, Radio145011_PlaylistManager.class);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
				filename);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expiryMillis);
		startService(manager);
	}

	private void savePlaylist() {
		String filename = "Radio145011_playlist.json";
		Intent manager = new Intent("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.SAVE",
			null, this, Radio145011_PlaylistManager.class);
		manager.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
				filename);
		// Stores the playlist in the manager's static slot before the SAVE intent is sent, so the
		// save request has this playlist to write.
		Radio145011_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manager);
	}

	/**
	 * Pause shows only while playing this playlist. In every other case play shows, so another
	 * screen's playback never switches these buttons.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		boolean useInnerPlayPause = false;
		if (isPlaying && isPlayingPlaylist()) {
			useInnerPlayPause = true;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (useInnerPlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (useInnerPlayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the seek bar and time text from the service every second while it plays. The chain
	 * stops once playback stops. removeCallbacks before each repost keeps a single pending tick.
	 * It posts on the seek bar when present, otherwise on the time view, which onStop clears.
	 */
	private Runnable progressRunnable = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(progressRunnable);
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. It is started while paused and
	 * stopped on every other state, which also restores visibility.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (titleBlink) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlink = !titleBlink;
			}
		}
	});

	/**
	 * Reuses one Toast so a new message replaces the one showing instead of queueing behind it.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String toastMessage) {
		if ((toastMessage != null) &&
			(toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void setTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView =
				findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the bundle still saves the latest
	 * title.
	 */
	private void setTitleText(String newText) {
		statusText = newText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newText);
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the
	 * service's current track selected when both lists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Reindexing runs only when the service's playlist no longer matches the old local one but
		// is the same playlist as the new one. Example: the service sits at index 2, whose item
		// differs from its current item, and that item is found at 5 in the new list, so index 5
		// is selected. An index that is not valid is not applied.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Mark playlist state the same as the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Order matters: the controls are refreshed first, then the playlists are reconciled, then any
	 * autoplay runs. An empty service playlist receives ours, and a matching one replaces our
	 * instance so both share the same object. The autoplay rule mirrors updateAdapter and clears
	 * autoPlay in either branch, so it fires at most once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if ((playlist != null) &&
				(audioService != null)) {
				Playlist servicePlaylist =
					audioService.getPlaylist();
				if ((servicePlaylist == null) ||
					(servicePlaylist.size() == 0)) {
					// Service has no playlist set yet.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Service music is already set
					// but content could have changed.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = (audioService.isStopped()) ||
					((audioService.isPaused()) && (samePlaylist == false));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		// Only the binding flag is cleared. The audioService reference is kept until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// Selects the "audio_cache.dat" cache, then merges this screen's
				// "Radio145011_cache.dat" records into it.
				cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
				cacheBound = true;
				String versionName = "audio_cache.dat";
				cacheService.selectCache(versionName);
				String fileName = "Radio145011_cache.dat";
				cacheService.loadAndMerge(fileName);
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				metadataLoader = null;
			}
		};

	private boolean cacheBound;

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so several screens
	 * can listen at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist() == false) {
				// Reply came for another activity.
				return;
			}
			if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name, because valueOf rejects null and
				// unknown names with an exception.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time. Stopped resets the seek and time, shows play, and blanks
					// the title unless it already reads no_track.
					case Preparing:
						// Show the track title.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						if ((blinkTimer != null) &&
							(currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisible(false);
						if ((blinkTimer != null) &&
							(currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;
					case Playing:
						// Set the media controller buttons
						updatePlaybackUi();

						setPlayPauseVisible(true);
						if ((blinkTimer != null) &&
							(currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// player.
				RecyclerView.Adapter adapter =
					playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. While the service is stopped, any other title
				// is blanked unless no_track is already showing.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							title = "";
						}
					}
				}
				setTitleText(title);
			} else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlists delivered by the manager, retries with an expansion when loading fails,
	 * and clears the spinner once an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is decided against the old local playlist, before the swap. A
				// missing service gives false, while a service with no playlist gives true.
				boolean samePlaylist = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					(!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is replaced, so the shuffle choice carries over from the
				// previous list. Repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
					Radio145011_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// The loaded list is saved back at once, and a service already on this
					// playlist is pointed at the new instance.
					savePlaylist();
					if (samePlaylist) {
						// Mark this activity as playing playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// File could not be read so expand the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					(!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
					Radio145011_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// No save is sent here, because the EXPAND request already asked the manager
					// to save afterwards.
					if (samePlaylist) {
						// Mark this activity as playing playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a CacheState. Only an expansion error changes the
				// screen, by hiding the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					CacheState status = CacheState.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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
