/*
 * Runs playlist requests one at a time on the IntentService worker thread: load a cached playlist
 * file, expand the current playlist from string-array resources, or save the current playlist to a
 * file. Progress is kept in the status field and copied into SharedPreferences, so other
 * components can query it through the static helpers without binding. Results go out as local
 * broadcasts. The static currentPlaylist is replaced by a successful load or expand and is read by
 * expand and save. A cancel request is seen on the main thread in onStartCommand and sets flags
 * that the worker checks after loading or expanding.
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

public class Radio145006_PlaylistManager extends IntentService
{
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcasts read it; it
	 * starts as UNKNOWN until the first setStatus.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	/**
	 * Replaced by each load and each save, so it always refers to the latest operation; the main
	 * thread reads it to mark that operation cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a cancel request and never cleared, so every later request handled by this
	 * instance sees it as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance; broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not mark
		// a save under way as cancelled.
		if (status != CacheState.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			// Marks the pending load or save as cancelled
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
	
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent takes queued
			// requests one by one, and a cancel queued behind a long load would only be reached
			// after that load ended. super.onStartCommand still queues the intent, and
			// onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Radio145006_PlaylistManager() {
		super("Radio145006_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(CacheState.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The extra defaults to one day when absent; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_ALLOWABLE_AGE_MILLISECS);
				// A missing or empty filename fails at once, and the error broadcast carries no
				// filename.
				if (filename == null || "".equals(filename)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Broadcasts only if no cancel arrived and neither helper was marked
					// cancelled. A null playlist here becomes a NOT_LOADED broadcast carrying the
					// status loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING).
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						broadcastLoaded(filename, playlist);
					} else {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				// Reads the static field once, so the whole expansion uses one playlist. Its id is
				// kept for error broadcasts.
				Playlist p = currentPlaylist;
				if (p != null) {
					final String oldPlaylistId = p.id;
					
					// Each id should name a string-array resource; the four arrays are passed to
					// expand in the order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name. A null filename passes this
					// test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpansion = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					Playlist playlist = null;
					if (cancelled) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistExpander(p.id, p.folder);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies album-level metadata from the current playlist onto the
								// builder before expanding, so the new playlist keeps the same
								// artist, artwork, album and genre.
								Playlist.PlaylistExpander builder = playlistBuilder;
								builder.artist = p.artist;
								builder.artwork = p.artwork;
								builder.album = p.album;
								builder.genre = p.genre;
								playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel can arrive while expand runs. This check comes before the result is
					// published, so a cancelled expansion never reaches AudioService or
					// currentPlaylist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(CacheState.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						// Receivers see EXPANDED before any SAVED or save-error broadcast, because
						// the save starts only after this broadcast.
						broadcastExpanded(playlist);
						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(CacheState.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds at this moment; a null playlist leads to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough; otherwise it
	 * returns null, and the status says why. Example: with maxAge 86,400,000 and a file modified
	 * two days before startTime, age is 172,800,000, which is more than maxAge, so the status
	 * becomes STALE. A modification time after startTime gives a negative age, which is also
	 * STALE. A maxAge of 0 or less skips the check. If the load was cancelled without failing, the
	 * status stays LOADING, and the caller turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so a slow read does not add to the measured age.
				final long startTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = startTime - playlistStore.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(CacheState.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(CacheState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(CacheState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Wraps the playlist in a new loader stored in playlistStore, so cancel and onDestroy act on
	 * this save. Success returns early after the SAVED broadcast. An IOException, a null playlist
	 * or a missing filename falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(CacheState.SAVED);
				broadcastSaved(filename);
				error = false;
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, so a broadcast sent right after sees the new value, and then copies
	 * it to preferences.
	 */
	private void setStatus(CacheState status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, CacheState state) {
		SharedPreferences pref = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, state.name());
				// commit writes synchronously, so loadStatus called from elsewhere sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. saveStatus stores state.name(), so valueOf
	 * turns it back into the same constant.
	 */
	static CacheState loadStatus(ContextWrapper context) {
		CacheState state = CacheState.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS)) {
			state = CacheState.valueOf(pref.getString(KEY_STATUS, CacheState.UNKNOWN.name()));
		}
		return state;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == CacheState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState state = loadStatus(context);
		return (state == CacheState.LOADING ||
				state == CacheState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState state = loadStatus(context);
		return (state == CacheState.SAVING ||
				state == CacheState.EXPANDING);
	}

	// The default maximum age is one day
	private static final long DEFAULT_MAX_ALLOWABLE_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	private static final String KEY_STATUS = "STATUS";

	private static final String SHARED_PREFS = "com.mivorio.dev540689.app539132.Radio145006.PlaylistManager";
	
	/**
	 * Action and broadcast names are built from this prefix, while extra keys use
	 * APP_PACKAGE_NAME.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev540689.app539132.Radio145006.";

	private static final String APP_PACKAGE_NAME = "com.mivorio.dev540689.app539132.";

	/**
	 * All four request actions and all broadcast actions begin with the string this returns.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + "PlaylistManager.";
	}

	public static final String ACTION_LOAD =
			PACKAGE_NAME + "PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			PACKAGE_NAME + "PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			PACKAGE_NAME + "PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			PACKAGE_NAME + "PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID =
			APP_PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_FILENAME =
			APP_PACKAGE_NAME + "PlaylistManager.extra.FILENAME";

	private static final String EXTRA_TITLES_RES_ID =
			APP_PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			APP_PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			APP_PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			APP_PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			APP_PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
			APP_PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			APP_PACKAGE_NAME + "PlaylistManager.extra.STATUS";

	public static final String ACTION_PLAYLIST_LOADED =
			PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
			PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED =
			PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED =
			PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR =
			PACKAGE_NAME + "PlaylistManager.broadcast.ERROR";
	
	/**
	 * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist gets the
	 * loaded playlist. A null playlist instead sends PLAYLIST_NOT_LOADED with the current status
	 * name and the filename.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			// Create an Intent to broadcast.
			Intent intent = new Intent();

			intent.setAction(ACTION_PLAYLIST_LOADED);

			// Adds whatever other Intent category you want here

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Add data
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Actually send the broadcast

			localBroadcastManager.sendBroadcast(intent);
		} else {
			// Create an Intent to broadcast.
			Intent intent = new Intent();

			intent.setAction(ACTION_PLAYLIST_NOT_LOADED);

			// Adds whatever other Intent category you want here

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Add data
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);

			// Actually send the broadcast

			localBroadcastManager.sendBroadcast(intent);			
		}
	}
	
	private void broadcastSaved(String filename) {
		// Create an Intent to broadcast.
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);

		// Adds whatever other Intent category you want here

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data
		intent.putExtra(EXTRA_FILENAME, filename);

		// Actually send the broadcast

		localBroadcastManager.sendBroadcast(intent);			
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create an Intent to broadcast.
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);

		// Adds whatever other Intent category you want here

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Actually send the broadcast

		localBroadcastManager.sendBroadcast(intent);			
	}
	
	/**
	 * The caller passes a non-null playlist. As in broadcastLoaded, the static field is set before
	 * the broadcast goes out.
	 */
	private void broadcastExpanded(Playlist playlist) {
		// Create an Intent to broadcast.
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_EXPANDED);

		// Adds whatever other Intent category you want here

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		// Actually send the broadcast

		localBroadcastManager.sendBroadcast(intent);			
	}
	
	/**
	 * Builds a LOAD request for this service. Because the max age is set to 0, loadPlaylist
	 * accepts a cached file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio145006_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // the default is 1 day
		return intent;
	}
}
