/*
 * Runs a background worker that loads a saved playlist, expands the current playlist from
 * string-array resources, and saves a playlist to a file. Each request arrives as an Intent
 * action, and the worker handles one at a time. The one exception is CANCEL, which onStartCommand
 * handles on the main thread so it can stop work already under way. Results go out as local
 * broadcasts. Each status change is also written to SharedPreferences, so other components can
 * poll it through readStatus and its helpers without binding. The static currentPlaylist is the
 * playlist that expanding and saving work on.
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
 * This {@link IntentService} provides a background thread for loading, expanding and saving a
 * {@link Playlist}.
 * <p>
 * Actions are
 * <ol>
 * <li>Load – load a playlist from a save file</li>
 * <li>Expand – expand the playlist so that it can be played</li>
 * <li>Save – save the contents of the current playlist to a file</li>
 * <li>Cancel – cancel the current operation</li>
 * </ol>
 */
public class Radio145016_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced whenever a load or expand
	 * succeeds, and callers can also set it directly before sending EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Name of the private SharedPreferences file holding the last status, read back by readStatus.
	 */
	private static final String PREFS = "com.mivorio.dev540689.app539132.Radio145016.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	// Actions supported by com.mivorio.dev540689.app539132.Radio145016.PlaylistManager
	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.";

	// Params for com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.LOAD
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Params for com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.EXPAND
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Params for com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.SAVE
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Params for com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.CANCEL
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Params for the com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_LOADED
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";

	// Params for the com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

	// Params for the com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_EXPANDED
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Params for the com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_SAVED
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Params for the com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.ERROR
	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The in-memory copy of the status that setStatus also persists; the broadcasts send its name
	 * as EXTRA_STATUS.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	/**
	 * Holds the loader of the most recent load or save, so that onDestroy and CANCEL can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader fileStore;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms. LOAD intents without EXTRA_MAX_AGE_MILLISECS use this
	 * as their limit.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 60L * 60L * 24L); // 1 day

	public Radio145016_PlaylistManager() {
		super("Radio145016_PlaylistManager");
	}

	/** Sets the current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Returns the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load or save is marked cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if ((status != CacheState.SAVING) && (fileStore != null) && (fileStore.isLoading() || fileStore.isSaving())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
		// act on work that is already running on the worker thread.
		if (intent != null) {
			// When we receive the CANCEL command we throw away all our work and stop this service
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// Every intent is still passed on and queued, including CANCEL; onHandleIntent does
		// nothing with it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisting LOADING first makes isBusy report true for the whole load.
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING.
				// Cancellation is checked first so that a cancelled load is never reported as
				// loaded.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Report cancellation, success or failure
				if (cancelled || (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(CacheState.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);

				} else {
					// The not-loaded broadcast carries the status loadPlaylist left behind, so
					// receivers can tell a stale file from a missing or unreadable one.
					broadcastPlaylistNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				// Expansion always works on the static current playlist; without one it fails with
				// ERROR_EXPANDING and no filename or playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;

				String playlistId = playlist.id;

				// Each ID must name a string-array resource, since all four are passed to
				// getStringArray; a missing extra falls back to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving after expansion needs both the flag and a filename that is not empty. A
				// null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;

				} else {
					Resources res = getResources();
					if (res != null) {
						// The new expander is kept in a field so that CANCEL and onDestroy can
						// stop it. It takes the source playlist's id and folder, and artist,
						// shuffle, artwork and repeat settings are copied onto it before
						// expanding.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							expander.artist = playlist.artist;
							expander.shuffleMode = playlist.shuffleMode;
							expander.artwork = playlist.artwork;
							expander.repeatMode = playlist.repeatMode;

							// The four arrays are passed as files, titles, descriptions and track
							// types, and build() produces the new playlist.
							expandedPlaylist = expander
									.expand(res.getStringArray(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(trackTypesResId))
									.build();
						}
					}
				}

				// The expander's been told to stop
				if (expander != null && expander.isCancelled()) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (expandedPlaylist != null) {
					// AudioService hears about the new playlist before the broadcast, and the
					// broadcast also makes it the current playlist.
					setStatus(CacheState.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);

					// Saving runs after the expanded broadcast, so receivers see EXPANDED first
					// and then SAVED or an error.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(CacheState.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time the worker reaches this intent.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Replacing fileStore here means a later CANCEL or onDestroy acts on this load and not on
		// an earlier loader.
		fileStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (fileStore != null) {
			try {
				// The clock is read before loading, so the time the load takes is not counted in
				// the file's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);

				// A cancelled load keeps the LOADING status; the caller in onHandleIntent reports
				// it as CANCELLED_LOADING.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// Cancellation is reported by the caller; a failure is recorded here.
					if (!fileStore.isCancelled()) {
						setStatus(CacheState.ERROR_LOADING);
					}
				} else {
					// Example: now = 100,000,000 and lastModified = 10,000,000 give an age of
					// 90,000,000, which is over the one-day 86,400,000, so the result is STALE. A
					// negative age, meaning a timestamp in the future, is also STALE. A limit of 0
					// skips the check altogether.
					long age = now - fileStore.lastModified;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// It's too old.
						setStatus(CacheState.STALE);
					} else {
						// It's good. Return it and use it.
						playlist = fileStore.getPlaylist(this);
						setStatus(CacheState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors so the not-loaded broadcast
				// can report NOT_FOUND.
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(CacheState.SAVING);
		// The loader wraps the playlist to save and is stored in fileStore like a loading one.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) {
			return;
		}
		try {
			// The return inside the try means the error status below is reached only when save
			// throws an IOException.
			fileStore.save(this, filename);
			setStatus(CacheState.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(CacheState newStatus) {
		status = newStatus;
		// The field is updated before the preference write, so broadcasts sent afterwards carry
		// the new status name.
		saveStatusValue(PREF_KEY_STATUS, newStatus);
	}

	private void saveStatusValue(String key, CacheState value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call after
				// this returns sees the new value.
				prefsEditor.commit();
			}
		}
	}

	static CacheState readStatus(ContextWrapper context) {
		CacheState status = CacheState.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			// The stored value is the enum constant's name(), so valueOf turns it back into the
			// same constant; an absent key gives UNKNOWN.
			status = CacheState.valueOf(prefs.getString(PREF_KEY_STATUS,
					CacheState.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == CacheState.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		CacheState status = readStatus(context);
		// EXPANDING counts as both busy and working. LOADING is busy only, and SAVING is working
		// only.
		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}

	static boolean isWorking(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio145016_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist list) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (list != null) {
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the loaded list. A null list sends nothing.
			currentPlaylist = list;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers read the reason from EXTRA_STATUS as an enum name, for example STALE or
		// NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist list) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (list != null) {
			currentPlaylist = list;
			intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is always included; filename and playlist id are added only when the caller
		// has them.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers can build the broadcast action strings from this prefix, for example prefix +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
