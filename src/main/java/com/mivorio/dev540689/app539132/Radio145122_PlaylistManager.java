/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from string-array resources, or saves a playlist. Each outcome is reported
 * through in-process local broadcasts and recorded as a CacheState in shared preferences. The
 * static currentPlaylist passes data between operations: expanding reads it as its source,
 * successful load and expand broadcasts replace it, and a save writes it out. A cancel is handled
 * in onStartCommand on the main thread, where it marks the volatile loader and expander as
 * cancelled while onHandleIntent is still running. onHandleIntent checks those marks once the work
 * returns.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio145122_PlaylistManager extends IntentService {

	public Radio145122_PlaylistManager() {
		super("Radio145122_PlaylistManager");
	}

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; the worker thread writes it in broadcastLoaded
	 * and broadcastExpanded.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Holds the last value passed to setStatus; onDestroy and broadcastError read it.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save so the main thread can mark it cancelled
	 * from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, playlistStorage holds the saver, so it is left unmarked and
		// the save is not flagged as cancelled.
		if (status != CacheState.SAVING && playlistStorage != null) {
			if (playlistStorage.isPending() || playlistStorage.isRunning()) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Mark the loader as cancelled
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here because IntentService processes intents one at a time, so a
			// cancel queued behind a running load would only reach onHandleIntent after that load
			// ended. The intent is still passed to super below and queued, where onHandleIntent
			// ignores it.
			if (CANCEL_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Mark the loader as cancelled
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(CacheState.LOADING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Defaults to 86,400,000 ms when the extra is absent; createLoadIntent always sends 0,
			// which turns off the age check in loadPlaylist.
			final long maxAgeInMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000); // 24 Hours
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation is checked before the result, so a load that finishes just as a
				// cancel arrives is reported as CANCELLED_LOADING, not as loaded.
				if (cancelled ||
					(playlistStorage != null && playlistStorage.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(CacheState.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastNotLoaded(status, filename);
				}
			} else {
				setStatus(CacheState.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(CacheState.EXPANDING);
			Playlist playlist = null;
			// A local snapshot keeps every later read on one object even if currentPlaylist is
			// replaced meanwhile.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(CacheState.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs, rejects it, and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
			                             intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			if (cancelled) {
				setStatus(CacheState.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (source != null) {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before expand runs so a concurrent cancel from
					// onStartCommand can reach it.
					playlistExpander = new Playlist.PlaylistExpander(source.id, source.folder);
					if (playlistExpander != null) {
						String[] filePatterns = res.getStringArray(filesResId);
						String[] titleLabels = res.getStringArray(titlesResId);
						String[] descriptionLabels = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Carry the playlist's properties over to the expanded playlist
						playlistExpander.description = source.description;
						playlistExpander.genre = source.genre;
						playlistExpander.author = source.author;
						playlistExpander.imageUrl = source.imageUrl;
						playlist = playlistExpander.expand(filePatterns, titleLabels, descriptionLabels, trackTypes).build();
					}
				}
			}
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(CacheState.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(CacheState.EXPANDED);
				// AudioService receives the expanded playlist, and broadcastExpanded then makes the
				// same playlist the current one.
				AudioService.onPlaylistExpanded(playlist);
				broadcastExpanded(playlist, playlist.id);
				// The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or the save error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(CacheState.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (SAVE_ACTION.equals(action)) {
			setStatus(CacheState.SAVING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (CANCEL_ACTION.equals(action)) {
			// Work already done in onStartCommand
		}
	}

	/**
	 * Returns a playlist only if the load is not cancelled, has not failed and passes the age
	 * check; otherwise it returns null and leaves the reason in status. For example, with a max
	 * age of 86,400,000 and a file modified two hours ago, the age is 7,200,000, so the file is
	 * FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Time is taken before loading so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled load that has not failed leaves status at LOADING; onHandleIntent
				// then sees isCancelled and sets CANCELLED_LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					// No playlist is returned
					if (playlistStorage.hasFailed()) {
						setStatus(CacheState.ERROR_LOADING);
					}
				} else {
					long ageInMillis = now - playlistStorage.lastModified;
					// A max age of zero or less accepts any file. Otherwise a lastModified later
					// than now gives a negative age and counts as STALE.
					if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(CacheState.FRESH);
						// AudioService gets the playlist before the PLAYLIST_LOADED broadcast is
						// sent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file age is older than the maximum permitted age or in the future; treat the file as if it didn't exist
						setStatus(CacheState.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every rejected input and every IOException ends in ERROR_SAVING and an error broadcast; only
	 * a successful save returns early after broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			// Replaces any earlier loader; onDestroy leaves this one alone because status is
			// SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(CacheState.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is written through with commit, which blocks until stored, so getStatus called
	 * from other components sees the latest state.
	 */
	private void setStatus(CacheState newStatus) {
		status = newStatus;
		persistStatus(STATUS_PREF, status);
	}

	private void persistStatus(String name, CacheState value) {
    	SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(name,  value.name());
				editor.commit();
	    	}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come only from setStatus, so
	 * they are always CacheState names.
	 */
	static CacheState getStatus(ContextWrapper ctx) {
		CacheState status = CacheState.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = CacheState.valueOf(prefs.getString(STATUS_PREF, CacheState.UNKNOWN.name()));
			}
		}
    	return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final CacheState status = getStatus(ctx);
		return status == CacheState.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		final CacheState status = getStatus(ctx);
		// EXPANDING counts as both loading and saving.
		return  status == CacheState.LOADING ||
				status == CacheState.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		final CacheState status = getStatus(ctx);
		return  status == CacheState.SAVING ||
				status == CacheState.EXPANDING;
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, ctx, Radio145122_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
	}

	/**
	 * Updates currentPlaylist before sending, so receivers reading getCurrentPlaylist see the
	 * loaded playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(CacheState status, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status so receivers can tell which operation failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Receivers build broadcast action names from this prefix, such as prefix +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145122.PlaylistManager" + ".";
	
	private static final String LOAD_ACTION = ACTION_PREFIX + "action." + "LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action." + "EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action." + "SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action." + "CANCEL";
	
	private static final String FILENAME_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_PREF = "STATUS";
	private static final String PREF_FILE = "com.mivorio.dev540689.app539132.Radio145122.PlaylistManager";
}
