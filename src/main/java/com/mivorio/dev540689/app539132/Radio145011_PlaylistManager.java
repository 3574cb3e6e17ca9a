/*
 * Runs playlist loading, expanding and saving as queued IntentService jobs and reports each
 * outcome through local broadcasts that carry a filename, a playlist id or a status name. A load
 * reads the file through a PlaylistLoader and rejects copies older than the requested age. An
 * expand rebuilds the shared current playlist from four string-array resources through a
 * PlaylistExpander, and can then save the result. Each step is stored as a CacheState both in
 * memory and in shared preferences, so the static helpers can report progress to other components.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to load playlists from disk, expand them, save them to disk
 */

public class Radio145011_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;	// now - last_loaded_time < 24 hours

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this prefix, but the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager.";
	}

	/**
	 * Preferences file that holds the last status under PREF_STATUS, so the state outlives this
	 * service instance.
	 */
	private static final String PREF_NAME = "com.mivorio.dev540689.app539132.Radio145011.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * sendErrorBroadcast and the not-loaded broadcast send this value's name, so setStatus must
	 * run before either is sent.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	/**
	 * These fields are written by the job running on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread. While a save runs, playlistFile holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once this is set by ACTION_CANCEL, the load and expand branches report a cancelled status
	 * instead of their result.
	 */
	private volatile boolean cancelled;

	/**
	 * The Broadcast Manager used to send broadcasts
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it survives between service instances. A successful LOAD or EXPAND replaces it,
	 * and EXPAND and SAVE read it, so a playlist must be loaded or set before either of those
	 * runs.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates a PlaylistManager IntentService. Invoked by the system when the service is first
	 * created.
	 */
	public Radio145011_PlaylistManager() {
		super("Radio145011_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a Broadcast Manager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistFile is the save loader, so it is not marked cancelled. An
		// unfinished load or expansion is cancelled when the service is destroyed.
		if (status != CacheState.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// cancel reaches the loader and expander while an earlier job is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports it while the
				// file is read.
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over a result. A set flag, a cancelled loader,
					// or a cancelled expander left from an earlier expand each skip the loaded
					// broadcast and report CANCELLED_LOADING instead.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared one that EXPAND and SAVE use.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// disk.
					setStatus(CacheState.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, because this branch later replaces the static field and
				// setCurrentPlaylist can also change it.
				final Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null) {
					// Kept for the error broadcasts, so they name the playlist that failed even
					// after currentPlaylist changes.
					final String originalPlaylistId = rawPlaylist.id;
					// Each id must name a string-array resource. A missing extra gives 0, for
					// which getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(CacheState.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the raw playlist's id and folder, and the
							// raw playlist's description, image URL, author and link are set on it
							// before expand runs.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.folder);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = rawPlaylist.description;
								expander.imageUrl = rawPlaylist.imageUrl;
								expander.author = rawPlaylist.author;
								expander.link = rawPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expander was cancelled during expand, any playlist it built is
					// dropped and CANCELLED_EXPANDING is reported.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(CacheState.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, originalPlaylistId);
							return;
						}
					}
					if (playlist != null) {
						// EXPANDED is stored before the broadcast and before any save. A save then
						// moves the status on to SAVING, followed by SAVED or ERROR_SAVING.
						setStatus(CacheState.EXPANDED);

						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the raw one, so a later SAVE writes
							// the expanded form.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when expand built nothing or no Resources were available.
						setStatus(CacheState.ERROR_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(CacheState.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(CacheState.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Stores the new loader in playlistFile so a cancel can reach it. Returns a playlist only when
	 * the load neither failed nor was cancelled and the age check passes. Every other outcome
	 * returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is read before loading, so a slow load does not count toward the
				// measured age.
				final long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long ageOfPlaylist = (timeNow - playlistFile.lastModified);
					// With the 24-hour default, a lastModified 25 hours before timeNow gives an
					// age of 90,000,000, which is over 86,400,000, so the result is STALE. A
					// lastModified after timeNow gives a negative age and is also STALE. With
					// maxAge 0, as createLoadIntent sets, any age is accepted.
					if (maxAge > 0 &&
							(ageOfPlaylist < 0 || ageOfPlaylist > maxAge)) {
						setStatus(CacheState.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(CacheState.FRESH);

						// Only playlists that pass the age check are handed to AudioService;
						// stale, failed or missing files never reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(CacheState.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Each call sends exactly one broadcast: SAVED after a successful write, or ERROR with
	 * ERROR_SAVING when the playlist or filename is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			// The save loader replaces playlistFile, which is why onDestroy checks for SAVING
			// before cancelling it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(CacheState.SAVED);
					sendSavedBroadcast(filename);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(CacheState.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(CacheState cacheStatus) {
		status = cacheStatus;
		// Storing the status on every change keeps readStatus in step with the in-memory field.
		saveStatus(PREF_STATUS, cacheStatus);
	}

	private void saveStatus(String name, CacheState cacheStatus) {
		SharedPreferences savedValues = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(name, cacheStatus.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no CacheState constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static CacheState readStatus(ContextWrapper contextWrapper) {
		CacheState cacheStatus = CacheState.UNKNOWN;
		SharedPreferences savedValues = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (savedValues != null) {
			if (savedValues.contains(PREF_STATUS)) {
				String statusName = savedValues.getString(PREF_STATUS, CacheState.UNKNOWN.name());
				cacheStatus = CacheState.valueOf(statusName);
			}
		}
		return cacheStatus;
	}

	/**
	 * This helper and the two below read the stored status rather than a service field, so any
	 * context can call them without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		CacheState status = readStatus(contextWrapper);
		return (status == CacheState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		CacheState status = readStatus(contextWrapper);
		return (status == CacheState.LOADING ||
				status == CacheState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		CacheState status = readStatus(contextWrapper);
		return (status == CacheState.SAVING ||
				status == CacheState.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent for this service with max age 0, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(Radio145011_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Radio145011_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra carries the status at the moment of sending, so callers set the failing
	 * status first. The filename and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
