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
 * IntentService handles queued intents one at a time on a single worker thread. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread so it can reach a request that is still running,
 * which is why the flags and workers are volatile.
 */
public class Radio145118_PlaylistManager extends IntentService {
	/** @return the action prefix for this service */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it changes all of
		// them at once. The extras use their own fixed prefix instead.
		return "com.mivorio.dev540689.app539132.Radio145118.PlaylistManager.";
	}
	
	/** @return a reference to the currently loaded playlist */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every request and outlives a single service instance. It is
		// null until a load or expand succeeds or the setter assigns it.
		return currentPlaylist;
	}
	
	/** Sets the currently loaded playlist */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	// <editor-fold defaultstate="collapsed" desc="Public Action Constants">
	/** Action that can be used for loading a playlist file */
	public static final String ACTION_LOAD = Radio145118_PlaylistManager.getActionPrefix() + "action.LOAD";
	/** Action that can be used for expanding a playlist once it has been loaded */
	public static final String ACTION_EXPAND = Radio145118_PlaylistManager.getActionPrefix() + "action.EXPAND";
	/** Action that can be used for saving the current playlist to a file */
	public static final String ACTION_SAVE = Radio145118_PlaylistManager.getActionPrefix() + "action.SAVE";
	/** Action that can be used for cancelling a playlist operation while it is in progress */
	public static final String ACTION_CANCEL = Radio145118_PlaylistManager.getActionPrefix() + "action.CANCEL";
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Broadcast Constants">
	/** Set when a requested playlist is loaded and ready for use */
	public static final String BROADCAST_PLAYLIST_LOADED = Radio145118_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Set when a requested playlist was unable to be loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio145118_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Set when a requested playlist has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = Radio145118_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Set when a requested playlist has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED = Radio145118_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Set when a requested playlist operation has failed */
	public static final String BROADCAST_ERROR = Radio145118_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	// </editor-fold>
	
	/** An extra for broadcasts containing the status of the playlist manager */
	public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
	/** An extra for broadcasts containing the relative or absolute filename for loading/saving */
	public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
	/** An extra for broadcasts containing the ID of the playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * An optional extra for playlist load requests that describes the maximum
	 * age of the file. If the file is older than this age, it is reported as
	 * stale and not used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** An extra for playlist expansion that contains the resource ID of a string array of file names */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
	/** An extra for playlist expansion that contains the resource ID of a string array of titles */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
	/** An extra for playlist expansion that contains the resource ID of a string array of descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An extra for playlist expansion that contains the resource ID of a string array of track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** An optional extra for playlist expansion that tells whether or not to automatically save the playlist after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// <editor-fold defaultstate="collapsed" desc="Implementation Fields">
	/**
	 * The status of this playlist process (this field is mirrored by the playlist manager
	 * preferences so it can be easily checked from other threads and processes)
	 */
	private volatile CacheState status;
	/** Manager for application-local broadcasts */
	private LocalBroadcastManager broadcastManager;
	/** Whether or not the operation was cancelled */
	private volatile boolean cancelled;
	/** A worker used for loading playlists */
	private volatile Playlist.PlaylistLoader loader;
	/** A worker used for expanding playlists */
	private volatile Playlist.PlaylistExpander expander;
	/** The currently loaded and expanded playlist */
	private static Playlist currentPlaylist;
	// </editor-fold>

	public Radio145118_PlaylistManager() {
		super("Radio145118_PlaylistManager");
		// The stored preference is only written by setStatus, so until the first request,
		// readStatus may return a value left by an earlier run.
		this.status = CacheState.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts need this manager, so nothing may be sent before onCreate. Results reach only
		// receivers inside this app.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if the loader was working, signal it that it has been cancelled (i.e.
		// the thread was terminated unexpectedly or has been prematurely
		// stopped by this service)
		if (this.status != CacheState.SAVING && this.loader != null
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			// While status is SAVING, the loader is left alone, so a write in progress is not
			// marked cancelled.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued and sets the flags the worker checks after loading
		// or expanding. cancelled is never cleared for the rest of this instance's life.
		if (intent != null && Radio145118_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf() with no start id stops the service even with requests still queued;
			// onDestroy then cancels any running loader or expander.
			this.stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			/* Load action */
			if (Radio145118_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(CacheState.LOADING);

				// Load
				final String filename = intent.getStringExtra(Radio145118_PlaylistManager.EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent. createLoadIntent always sends 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(Radio145118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				// A null or empty name fails before any file access. When it is null, the error
				// broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					this.setStatus(CacheState.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAge);
				// report a cancellation instead of a result if the load was cancelled
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					// A cancelled expander left from an earlier expand request forces this
					// branch too.
					this.setStatus(CacheState.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast that the playlist has been loaded
							// successfully
							Intent broadcast = new Intent();
							broadcast.setAction(Radio145118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, and before the
							// broadcast, so receivers calling getCurrentPlaylist see the new one.
							Radio145118_PlaylistManager.this.currentPlaylist = playlist;
							broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast); // send the intent locally
						}
					} else {
						// Broadcast that the playlist has not been loaded
						// successfully
						Intent broadcast = new Intent();
						broadcast.setAction(Radio145118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast); // send the intent locally
						return;
					}
				}
			} else if (Radio145118_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(CacheState.EXPANDING);
				
				// Expand
				final Playlist playlist = Radio145118_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					this.setStatus(CacheState.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four array IDs are required. The default 0 names no resource, and
				// getStringArray throws Resources.NotFoundException for it.
				final int fileNamesResId = intent.getIntExtra(Radio145118_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio145118_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Radio145118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Radio145118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				// Only an empty name turns saving off. A null name with the save flag set reaches
				// savePlaylist, which then reports ERROR_SAVING after a successful expansion.
				final String filename = intent.getStringExtra(Radio145118_PlaylistManager.EXTRA_FILENAME);
				// a new playlist needs to be expanded then immediately saved
				final boolean savePlaylistAfterExpanding = ("".equals(filename)
						? false
						: intent.getBooleanExtra(Radio145118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				
				final Playlist expandedPlaylist;
				// Checked only once, before expanding. A cancel that arrives during expansion
				// reaches the worker through expander.cancel() and is caught by isCancelled below.
				if (this.cancelled) {
					this.setStatus(CacheState.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else {
					// expand the playlist file's contents
					if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// A new expander is made per request and stays in the field
							// afterwards, where onDestroy, onStartCommand and the next load still
							// inspect it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (this.expander != null) {
								// load the playlist resources
								final String[] files = resources.getStringArray(fileNamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// start from the playlist's current contents
								this.expander.artist = playlist.artist;
								this.expander.artwork = playlist.artwork;
								this.expander.album = playlist.album;
								this.expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				
				// Cancellation takes priority, so a cancel that lands after expand has returned
				// still discards the result.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(CacheState.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					this.setStatus(CacheState.EXPANDED);
					// AudioService receives expandedPlaylist, before currentPlaylist
					// is replaced by it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Broadcast that the playlist has been expanded
					// successfully
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(Radio145118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio145118_PlaylistManager.this.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast); // send the intent locally
					}
					
					// The save runs on this same worker thread after the EXPANDED broadcast, so
					// receivers always see EXPANDED before SAVED or the save error.
					if (savePlaylistAfterExpanding) {
						// automatically save the playlist if it is a new playlist
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(CacheState.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			/* Save action */
			else if (Radio145118_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(CacheState.SAVING);
				
				// Save
				final Playlist playlist = Radio145118_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Radio145118_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (Radio145118_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/** Loads a playlist file unless it is older than the given maximum age */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// A new loader per load; this field is what onDestroy and ACTION_CANCEL mark as CANCELLED.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Open
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed() || this.loader.isCancelled()) {
					// the file was not opened successfully
					if (this.loader.hasFailed()) {
						this.setStatus(CacheState.ERROR_LOADING);
					}
					return null;
				}
				
				// if the file date was too old, report it as stale
				final long fileAge = now - this.loader.lastModified;
				if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
					this.setStatus(CacheState.STALE);
					return null;
				}

				// Parse
				final Playlist playlist = this.loader.getPlaylist(this);
				// FRESH is set only after parsing succeeds; an IOException from parse leaves
				// ERROR_LOADING. AudioService is told before the caller broadcasts.
				this.setStatus(CacheState.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				this.setStatus(CacheState.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(CacheState.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/** Writes the playlist to the given file */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING, as does an
		// IOException from the write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(CacheState.SAVING);
			// Replaces any load worker; onDestroy skips cancelling it while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					// Write
					this.loader.save(this, filename);
					this.setStatus(CacheState.SAVED);
					this.broadcastSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}

		this.setStatus(CacheState.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/** Updates the current status of this manager */
	private void setStatus(CacheState newStatus) {
		// The field and the preference are always updated together. Broadcasts report the field,
		// while other components read the preference.
		this.status = newStatus;
		this.putStatusPreference("STATUS", newStatus);
	}

	/** Modifies a status preference value */
	private void putStatusPreference(final String preferenceName, final CacheState status) {
		// commit() writes synchronously on the worker thread, so
		// readStatus sees the value once setStatus returns.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}

	/** Reads the current status of the service from shared preferences */
	static CacheState readStatus(final ContextWrapper caller) {
		CacheState status = CacheState.UNKNOWN;
		// The file name and the "STATUS" key must match putStatusPreference. valueOf throws
		// IllegalArgumentException if the stored name no longer matches a CacheState constant.
		SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145118.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return status;
	}

	/** @return Whether or not the playlist is in the process of expanding */
	static boolean isExpanding(final ContextWrapper caller) {
		// The preference survives process death, so an operation that was interrupted before a
		// later setStatus still reads as in progress.
		return Radio145118_PlaylistManager.readStatus(caller) == CacheState.EXPANDING;
	}

	/** @return Whether or not the playlist is in the process of loading or expanding */
	static boolean isLoadingOrExpanding(final ContextWrapper caller) {
		final CacheState status = Radio145118_PlaylistManager.readStatus(caller);
		return status == CacheState.LOADING ||  status == CacheState.EXPANDING;
	}

	/** @return Whether or not the playlist is in the process of saving or expanding */
	static boolean isSavingOrExpanding(final ContextWrapper caller) {
		final CacheState status = Radio145118_PlaylistManager.readStatus(caller);
		return status == CacheState.SAVING ||  status == CacheState.EXPANDING;
	}

	/**
	 * Creates an intent that can be used for calling startService() on the
	 * playlist manager to load a playlist file
	 */
	static Intent createLoadIntent(final Context caller, final String filename) {
		// An explicit intent, so only this service receives it.
		final Intent loadPlaylistFile = new Intent(Radio145118_PlaylistManager.ACTION_LOAD, null, caller, Radio145118_PlaylistManager.class);
		loadPlaylistFile.putExtra(Radio145118_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of zero disables the staleness check
		loadPlaylistFile.putExtra(Radio145118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistFile;
	}
	
	/** Broadcasts that a playlist has been saved to the specified filename */
	private void broadcastSaved(final String filename) {
		Intent broadcast = new Intent();
		// The saved broadcast carries the filename only, with no playlist ID.
		broadcast.setAction(Radio145118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast); // send the intent locally
	}
	
	/** Broadcasts an error along with the current status */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio145118_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status as it was set just before this call, so callers set the status first.
		broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio145118_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast); // send the intent locally
	}
}
