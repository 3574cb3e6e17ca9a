/*
 * An IntentService that loads a saved playlist from a file, expands the current playlist from
 * resource string arrays, and saves playlists, reporting each outcome by local broadcast. LOAD and
 * EXPAND replace the static currentPlaylist on success, and SAVE writes it out. Every state change
 * goes through setStatus, which keeps it in a field and also in SharedPreferences, so other
 * components can read it with getStatus and the is* helpers. CANCEL is acted on in onStartCommand
 * on the main thread, because onHandleIntent handles queued intents one at a time on a worker
 * thread. It sets a flag and cancels the loader or expander that is currently working.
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

public class Radio145120_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service. EXPAND and SAVE read it, and only a successful LOAD
	 * or EXPAND replaces it here.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	/**
	 * Holds the loader of the current load, or the one that savePlaylist built, so onDestroy and
	 * CANCEL can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set it stays true for this instance, so each later LOAD or EXPAND handled by it reports
     * cancellation.
     */
    private volatile boolean cancelled;

	public Radio145120_PlaylistManager() {
		super("Radio145120_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
        super.onCreate();
		// Must be set before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != CacheState.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expansion is cancelled even during a save, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a CANCEL takes effect while an earlier intent
		// is still inside onHandleIntent. The super call still queues it, and onHandleIntent then
		// ignores it.
		if (intent != null && (Radio145120_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			// Stop what this service is currently doing.
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop this service.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((Radio145120_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(CacheState.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000);	// 24 hours
			// A null or empty name fails at once with ERROR_LOADING, and the error broadcast omits
			// the filename when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(CacheState.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Returns null when the file is missing, stale, failed or cancelled, and the status
			// names the cause.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over the result, so a playlist that did come back is dropped and
			// currentPlaylist stays unchanged.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(CacheState.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					// Broadcast PLAYLIST_LOADED
					if (playlist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(Radio145120_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers can fetch the playlist
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						resultIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
						resultIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Broadcast PLAYLIST_NOT_LOADED
					final Intent resultIntent = new Intent();
					resultIntent.setAction(Radio145120_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the cause left by loadPlaylist, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					resultIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
		} else if ((Radio145120_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(CacheState.EXPANDING);
			// Works on a snapshot of the static playlist, so a change to it during expansion does
			// not affect this run.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(CacheState.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			final int filesArrayId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",0);
			final int titlesArrayId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
			// An empty filename forces no save. A null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist newPlaylist = null;
			if (cancelled) {
				// Reported below as cancelled.
			} else if (playlist != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
                    // The expander starts from the playlist's id and folder, and the lines below
                    // copy artist, base URL, title and artwork so the built playlist keeps them.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						final String[] filesArray = resources.getStringArray(filesArrayId);
						final String[] titlesArray = resources.getStringArray(titlesArrayId);
						final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
						final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                        expander.artist = playlist.artist;
                        expander.baseUrl = playlist.baseUrl;
                        expander.title = playlist.title;
                        expander.artwork = playlist.artwork;
                        newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
            // As for loading, a cancel reported after expansion discards the new playlist and
            // sends an error with the old id.
            if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(CacheState.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(CacheState.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and before the broadcast
				// goes out.
				AudioService.onPlaylistExpanded(newPlaylist);
				// Broadcast PLAYLIST_EXPANDED
				if (newPlaylist != null) {
					final Intent resultIntent = new Intent();
					resultIntent.setAction(Radio145120_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					resultIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				if (saveAfterExpanding) {
					// Saving overwrites the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING, and it sends its own broadcast.
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(CacheState.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((Radio145120_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(CacheState.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ((Radio145120_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// Handled in onStartCommand.
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * young enough. The age is measured from the time taken just before loading. For example, with
	 * a max age of 86400000 and a file modified 25 hours earlier, the age is 90000000, so the
	 * status is STALE. A modification time in the future gives a negative age and is also STALE. A
	 * max age of 0 or less skips the check. A cancel without failure returns null and leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(CacheState.ERROR_LOADING);
					}
				} else {
					final long ageMillisecs = nowMillisecs - playlistStore.lastModified;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(CacheState.STALE);
					} else {
						final Playlist playlist = playlistStore.getPlaylist(this);
						setStatus(CacheState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Rejects a null playlist and a null or empty filename. It replaces playlistStore with a
	 * loader wrapping the playlist, and with the status at SAVING, onDestroy leaves that loader
	 * alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(CacheState.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(final CacheState newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(final String key, final CacheState value) {
		final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from outside the service. It returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static CacheState getStatus(ContextWrapper contextWrapper) {
		CacheState status = CacheState.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = CacheState.valueOf(preferences.getString("STATUS", CacheState.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == CacheState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		CacheState status = getStatus(contextWrapper);
		return (status == CacheState.LOADING || status == CacheState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		CacheState status = getStatus(contextWrapper);
		return (status == CacheState.SAVING || status == CacheState.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Radio145120_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio145120_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio145120_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attaches the current status name, and adds filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio145120_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Prefix for every action and broadcast name this service uses.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.";
	}
}
