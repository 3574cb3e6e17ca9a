/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, while a cancel request takes effect at once in onStartCommand on the main thread. A load
 * reads a cached file through a PlaylistLoader, rejects it when older than the allowed age, and
 * hands the result to AudioService. An expand builds a playlist from four string-array resources
 * around the cached playlist and can then save it. The static cachedPlaylist carries a playlist
 * from one request to the next, so an expand or save works on whatever the last load or expand
 * produced. Each status change is written to private SharedPreferences for readStatus, and results
 * go out as local broadcasts with file name, playlist id or status extras.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio145114_PlaylistManager extends IntentService {
	/**
	 * Apart from this initial value it is written only through setStatus, so it matches the STATUS
	 * preference; volatile because onDestroy on the main thread reads it while the worker thread
	 * writes it.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Replaced for each load and each save, so the main thread's cancel reaches whichever loader
	 * is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by ACTION_CANCEL and never cleared in this class, so load and expand requests that the
	 * same instance handles later end as cancelled.
	 */
	private volatile boolean cancelled;
	// The playlist that was most recently loaded or expanded.
	private static Playlist cachedPlaylist;
	
	public Radio145114_PlaylistManager() {
		super("Radio145114_PlaylistManager");
	}
	
	/**
	 * Lets other code seed the playlist that a later ACTION_EXPAND or ACTION_SAVE works on; the
	 * field is static, so it outlives this service instance.
	 */
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any request, since every broadcast goes through this manager; its
		// broadcasts stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Interrupt any playlist loading and expansion. Note that if we're in the middle of
		// saving a playlist we don't interrupt the loader because that could possibly corrupt the file.
		if (status != CacheState.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled even while status is SAVING.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel lands while an earlier
		// request is still running on the worker thread.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(CacheState.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra a file up to one day (86,400,000 ms) old is accepted.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing name fails at once, without creating a loader.
				if (fileName == null || "".equals(fileName)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading because a cancel can arrive while load runs; a cancel
					// wins even when a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Cached before the broadcast, so receivers can fetch it through
							// getCachedPlaylist straight away.
							cachedPlaylist = playlist;
							bcIntent.putExtra(EXTRA_FILENAME, fileName);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcIntent);
						}
					}
					else {
						// File didn't exist, was stale or couldn't be read
						Intent bcIntent = new Intent();
						bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, including
						// when the loader reported an error without throwing.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				// With nothing cached, the request ends in ERROR_EXPANDING with neither file name
				// nor id in the broadcast.
				final Playlist playlist = cachedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must supply all four array resource ids; a missing extra gives 0,
					// which getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only "" is excluded here, so a null name with the flag set still reaches
					// savePlaylist, which ends in ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								playlistExpander.artist = playlist.artist;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.album = playlist.album;
								playlistExpander.description = playlist.description;
								
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand wins over any playlist it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							// EXPANDED is set before the optional save, which moves status on to
							// SAVING and then SAVED or ERROR_SAVING.
							setStatus(CacheState.EXPANDED);
							
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							// Broadcast the id of the expanded playlist.
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the cache means a later ACTION_SAVE writes the
								// expanded version.
								cachedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (savePlaylistAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							setStatus(CacheState.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}						
					}
				}
				else {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is cached now; a null cache or file name ends in ERROR_SAVING.
				setStatus(CacheState.SAVING);
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Loads a playlist from the playlist manager cache.
	 * @return the playlist, or null if it is missing, stale, cancelled or unreadable
	 */
	private Playlist loadPlaylist(String localFileName, long maxAgeMillis) {
		// Load the playlist from the local cache. 
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				final long dateLoaded = System.currentTimeMillis();
				playlistLoader.load(this, localFileName);
				// Don't even bother returning the playlist if cancelled or an error
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and lastModified two hours back,
					// ageMillis is 7,200,000 and the playlist is FRESH; 25 hours back gives STALE,
					// as does a negative age from a lastModified later than dateLoaded.
					final long ageMillis = dateLoaded - playlistLoader.lastModified;
					// If younger than maxAgeMillis or if maxAgeMillis <= 0, then load the playlist.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(CacheState.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent checks for a
						// cancel.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(CacheState.STALE);
					}
				}
				else if (!playlistLoader.isCancelled()) {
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

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
		else {
			setStatus(CacheState.SAVING);
			// Kept in the field so onDestroy and ACTION_CANCEL can reach the loader that is
			// saving.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(CacheState.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(CacheState.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	private void setStatus(CacheState status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(String extraName, CacheState value) {
	    // Save the status.
   		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(extraName, value.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The stored value outlives the service, so it gives the last status set, not whether work is
	 * running; UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException for a
	 * name that is not a CacheState constant.
	 */
	static CacheState readStatus(ContextWrapper context) {
		CacheState status = CacheState.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == CacheState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final CacheState state = readStatus(context);
		return state == CacheState.LOADING || state == CacheState.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final CacheState state = readStatus(context);
		return state == CacheState.SAVING || state == CacheState.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the cached file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio145114_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so each caller sets the failure status first; name
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			bcIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Preference file holding the STATUS key that saveStatusPref writes and readStatus reads.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev540689.app539132.Radio145114.PlaylistManager";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145114.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
