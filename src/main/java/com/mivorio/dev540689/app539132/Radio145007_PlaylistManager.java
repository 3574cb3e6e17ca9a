/*
 * Runs playlist jobs one at a time on the IntentService worker thread. Load reads a cached
 * playlist file and keeps it only if it is recent enough. Expand builds a playlist from four
 * string-array resources plus metadata copied from the current playlist. Save writes the current
 * playlist to a file. Every step records its state through setStatus, which keeps it in a field
 * and in shared preferences so the static helpers can query it from other components. Results go
 * out as local broadcasts, and a loaded or expanded playlist becomes the static current playlist.
 * A cancel intent is caught in onStartCommand and flags the running loader and expander.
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

public class Radio145007_PlaylistManager extends IntentService {
	private static final String NAME = Radio145007_PlaylistManager.class
			.getSimpleName();

	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145007.PlaylistManager.";

	// Extras use a prefix without the "Radio145007." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev540689.app539132.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String NOTIFICATION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String NOTIFICATION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String NOTIFICATION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String NOTIFICATION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";

	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Holds the loader of the latest load or save, and builder holds the latest expander. These
	 * are volatile because onStartCommand and onDestroy reach them from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so later intents handled
	 * by the same instance still see it set.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. Expand and save read it, and broadcastLoaded
	 * and broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last state written by setStatus; broadcasts put its name in
	 * EXTRA_STATUS.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	public Radio145007_PlaylistManager() {
		super(NAME);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled on teardown, except while the status is
		// SAVING, when store is the loader wrapping a playlist being written.
		if (status != CacheState.SAVING && store != null && (store.isPending() || store.isRunning())) {
			// Intent service has been destroyed => cancel the store
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			// Intent service has been destroyed => cancel the builder
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
		// even while onHandleIntent is busy with an earlier job. The intent is still queued by
		// super and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Interrupt any work and stop self
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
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
				setStatus(CacheState.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING with an
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					// Load the cached playlist
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load
					// replaces the status loadPlaylist set with CANCELLED_LOADING. An expander
					// cancelled by an earlier job also counts here.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Broadcast result
					if (result != null) {
						broadcastLoaded(filename, result);
					} else {
						// Report the failure by broadcast
						broadcastNotLoaded(filename);
					}

					return;
				} else {
					// Unable to find a filename to load from!
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				// Expanding needs a current playlist; its id is captured so every error broadcast
				// below can name it.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;

				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra and a filename other than the empty string. A
				// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist result = null;

				if (cancelled) {
					// Interrupted before expanding
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the playlist id and folder plus the description,
						// author, link and image URL of the current playlist. It then expands the
						// four parallel resource arrays and builds the result.
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (builder != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.link = playlist.link;
							builder.imageUrl = playlist.imageUrl;
							result = builder.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Have we been interrupted?
				if (builder != null && builder.isCancelled()) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				// Broadcast result
				if (result != null) {
					// On success, AudioService is notified before the broadcast, which makes the
					// result current. The optional save then moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(CacheState.EXPANDED);

					AudioService.onPlaylistExpanded(result);

					// Broadcast
					broadcastExpanded(result);

					// Save the expanded playlist if requested
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(CacheState.ERROR_EXPANDING);
					// Report the failure by broadcast
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(CacheState.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the cached playlist only when loading succeeds and the age check passes; otherwise
	 * it returns null with the status set to CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader cache = store;
		if (cache != null) {
			try {
				// The time is taken before load, so age is measured from when loading started.
				long currentTime = System.currentTimeMillis();
				cache.load(this, filename);
				if (cache.isCancelled() || cache.hasFailed()) {
					// Consider unsuccessful if interrupted
					setStatus(cache.isCancelled() ? CacheState.CANCELLED_LOADING
							: CacheState.ERROR_LOADING);
					return null;
				}
				long age = currentTime - cache.lastModified;
				// A maxAgeMillis of zero or less accepts any age. For example, with a one-day
				// limit of 86400000 and a file written two hours earlier, the age is 7200000,
				// which gives FRESH. A lastModified later than now gives a negative age, which
				// gives STALE.
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					result = cache.getPlaylist(this);
					setStatus(CacheState.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					// Stale cache - ignore result
					setStatus(CacheState.STALE);
				}
			} catch (FileNotFoundException ex) {
				// No cached file yet
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			boolean ok = false;
			setStatus(CacheState.SAVING);
			// Kept in store so the cancel and destroy paths can reach the saving loader; onDestroy
			// leaves it alone while the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				// UNEXPECTED
				return;
			}
			try {
				store.save(this, filename);
				ok = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (ok) {
				setStatus(CacheState.SAVED);
				broadcastSaved(filename);
			} else {
				setStatus(CacheState.ERROR_SAVING);
				// Report the failure by broadcast
				broadcastError(filename, null);
			}
		} else {
			setStatus(CacheState.ERROR_SAVING);
			// Report the failure by broadcast
			broadcastError(filename, null);
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(NOTIFICATION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Make the loaded playlist current
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example STALE versus
		// NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Make the expanded playlist current
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name is always included, while filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(NOTIFICATION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so any context can ask
	 * without a service instance; they see whatever setStatus last wrote.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState state = Radio145007_PlaylistManager.getStatus(context);
		return state == CacheState.SAVING || state == CacheState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState state = Radio145007_PlaylistManager.getStatus(context);
		return state == CacheState.LOADING || state == CacheState.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
			CacheState state = Radio145007_PlaylistManager.getStatus(context);
			return state == CacheState.EXPANDING;
	}

	/**
	 * A max age of zero makes the load accept the cached file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio145007_PlaylistManager.class);
		intent.putExtra(Radio145007_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(Radio145007_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void putStatusPref(String pref, final CacheState state) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, state.name());
				// commit writes synchronously, so the new state is stored before the broadcast
				// that follows it in the caller.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static CacheState getStatus(ContextWrapper context) {
		CacheState result = CacheState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = CacheState.valueOf(prefs.getString(PREFS_STATUS,
						CacheState.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Every state change goes through here so that the field and the stored preference stay in
	 * step.
	 */
	private void setStatus(final CacheState state) {
		status = state;
		putStatusPref(PREFS_STATUS, state);
	}
}
