/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a new playlist from the last one plus four string-array resources,
 * and SAVE writes the last playlist to a file. The static lastPlaylist hands results between
 * requests, so EXPAND and SAVE act on whatever an earlier request or setLastPlaylist left there.
 * Each step records its CacheState in a field and in shared preferences, where readStatus and the
 * is… helpers read it, and reports the outcome through local broadcasts. CANCEL is handled in
 * onStartCommand, so it reaches work already running.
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

// Service to manage fetching playlists
public class Radio145028_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and kept across service instances; while it is null, an EXPAND
	 * reports ERROR_EXPANDING and a SAVE reports ERROR_SAVING.
	 */
	private static Playlist lastPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * The loader, expander, status and cancel flag are volatile because onStartCommand and
	 * onDestroy use them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this class, so a later LOAD with a filename, or
	 * EXPAND with a last playlist, handled by the same instance reports a cancelled state.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Every action and broadcast name is built from this prefix, and putStatus and readStatus drop
	 * its trailing dot to name the preferences file.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	public Radio145028_PlaylistManager() {
		super("Radio145028_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the current loader, which is then the saving loader, is not
		// marked cancelled; a pending or running expander is cancelled in every case.
		if (status != CacheState.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent handles intents one at a time and
			// would see it only after the running request ended; super still queues it, and
			// onHandleIntent then does nothing with it.
			if ((Radio145028_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
	    			cancelled = true;
	    			if (loader != null)
	    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    			if (expander != null)
	    				expander.cancel();
	        		stopSelf();
    			}
		}
        	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio145028_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
	    			final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
	    			// Absent the extra, the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day;
	    			// createLoadIntent passes 0, which removes the age check.
	    			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
	    			// LOADING is stored before any check, so isLoadingOrExpanding is true from
	    			// here; a cancelled loader leaves it in place until CANCELLED_LOADING is
	    			// written below.
	    			setStatus(CacheState.LOADING);
	    			if (filename != null && !"".equals(filename)) {
	    				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    				// Cancellation is checked before the result, so a cancel that lands after
	    				// a successful read still reports CANCELLED_LOADING; the expander is
	    				// included because CANCEL stops both.
	    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    					sendErrorBroadcast(setStatus(CacheState.CANCELLED_LOADING), filename, null);
	    				}
	    				else if (playlist != null) {
	    					if (playlist != null) {
	    						Intent broadcastIntent = new Intent();
	    						broadcastIntent.setAction(Radio145028_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// lastPlaylist is set before sending because the broadcast carries
	    						// only the filename and id, and getLastPlaylist is how the
	    						// playlist itself is reached.
	    						lastPlaylist = playlist;
	    						broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
	    						broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    						broadcastManager.sendBroadcast(broadcastIntent);
	    					}
	    				}
	    				else {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(Radio145028_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// This is whatever loadPlaylist left: STALE, NOT_FOUND or
	    					// ERROR_LOADING.
	    					broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
	    					broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
	    					broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    			}
	    			else {
	    				// A null or empty filename never reaches loadPlaylist.
	    				sendErrorBroadcast(setStatus(CacheState.ERROR_LOADING), filename, null);
	    			}
    			}
    			else if ((Radio145028_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
	    			setStatus(CacheState.EXPANDING);
	    			// Read once into a local so a concurrent setLastPlaylist cannot swap the
	    			// source during expansion.
	    			Playlist fromPlaylist = lastPlaylist;
	    			if (fromPlaylist == null) {
	    				sendErrorBroadcast(setStatus(CacheState.ERROR_EXPANDING), null, null);
	    				return;
	    			}
	    			Playlist toPlaylist = null;
	    			String id = fromPlaylist.id;
	    			// The four array ids default to 0 when missing, and Resources.getStringArray
	    			// throws Resources.NotFoundException for an id that does not exist, so callers
	    			// must supply all four.
	    			final int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
	    			// A null filename passes this empty-string test, but savePlaylist then rejects
	    			// it with ERROR_SAVING.
	    			final boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			// This catches a CANCEL that arrived before expansion; one that arrives during
	    			// it shows up through expander.isCancelled below.
	    			if (cancelled) {
	    				sendErrorBroadcast(setStatus(CacheState.CANCELLED_EXPANDING), null, fromPlaylist.id);
	    				return;
	    			}
	    			else {
	    				if (fromPlaylist != null) {
	    					final Resources resource = getResources();
	    					if (resource != null) {
	    						// Stored in the field before expand runs, so onStartCommand and
	    						// onDestroy can cancel it mid-expansion.
	    						expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.folder);
	    						if (expander != null) {
	    							final String[] files = resource.getStringArray(filesResId);
	    							final String[] titles = resource.getStringArray(titlesResId);
	    							final String[] descriptions = resource.getStringArray(descriptionsResId);
	    							final String[] trackTypes = resource.getStringArray(trackTypesResId);
	    							// Playlist-level metadata is copied from the source so the
	    							// built playlist keeps it, while the tracks come from the
	    							// resource arrays.
	    							expander.description = fromPlaylist.description;
	    							expander.artist = fromPlaylist.artist;
	    							expander.artwork = fromPlaylist.artwork;
	    							expander.album = fromPlaylist.album;
	    							toPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    						}
	    					}
	    				}
	    			}
	    			// A cancelled expander wins even if a playlist was built: toPlaylist is
	    			// discarded, lastPlaylist keeps the source and the error carries the source
	    			// id.
	    			if (expander != null && expander.isCancelled())
	    				sendErrorBroadcast(setStatus(CacheState.CANCELLED_EXPANDING), null, id);
	    			else if (toPlaylist != null) {
	    				setStatus(CacheState.EXPANDED);
	    				// AudioService is given the expanded playlist, before lastPlaylist is
	    				// replaced.
	    				AudioService.onPlaylistExpanded(toPlaylist);
	    				if (toPlaylist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(Radio145028_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					lastPlaylist = toPlaylist;
	    					broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", toPlaylist.id);
	    					broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    				// The save runs after PLAYLIST_EXPANDED is sent, so receivers get the
	    				// expansion broadcast before PLAYLIST_SAVED or the saving error.
	    				if (doSave) {
							savePlaylist(toPlaylist, filename);
						}
	    			}
	    			else
	    				sendErrorBroadcast(setStatus(CacheState.ERROR_EXPANDING), null, id);
    			}
    			else if ((Radio145028_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
	    			setStatus(CacheState.SAVING);
	    			// Saves whatever lastPlaylist holds at this moment.
	    			final Playlist playlist = lastPlaylist;
	    			final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
	    			savePlaylist(playlist, filename);
    			}
			else if ((Radio145028_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
	    			//Not needed here.
			}
		}
	}
 	
	// read playlist file directly.
	//
	// a playlist older than maxAgeMillis is treated as stale (0 or less means no limit).
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns a playlist only on a fresh load; any other outcome returns null and leaves its
		// reason in status, except a cancelled load, which leaves LOADING for the caller to
		// replace. A new loader replaces the field on each call, so CANCEL targets the current
		// read.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request rather than from the end of a slow read.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (!loader.isCancelled())
						setStatus(CacheState.ERROR_LOADING);
				}
				else {
					// Example: with the one-day limit of 86,400,000 and a file modified two hours
					// earlier, lastAge is 7,200,000 and the result is FRESH; a lastModified later
					// than now gives a negative age, which is STALE unless the limit is 0 or less.
					final long lastAge = time - loader.lastModified;
					if (maxAgeMillis <= 0 || (lastAge >= 0 && lastAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(CacheState.FRESH);
						// AudioService is told about the playlist here, before the caller checks
						// for cancellation or sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(CacheState.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return playlist;
	}

 	/**
 	 * Any rejected input or IOException produces exactly one ERROR_SAVING broadcast carrying the
 	 * filename; success produces SAVED and PLAYLIST_SAVED.
 	 */
 	private void savePlaylist(final Playlist playlist, final String filename) {
    		boolean saved = false;
    		if (playlist != null && filename != null && !"".equals(filename)) {
    			// SAVING is set again because the EXPAND path arrives here with status EXPANDED,
    			// and it keeps onDestroy from marking the new loader cancelled.
    			setStatus(CacheState.SAVING);
    			// The saving loader replaces the loader field, so a CANCEL during the write marks
    			// this loader cancelled.
    			loader = new Playlist.PlaylistLoader(playlist);
    			if (loader != null) {
    				try {
    					loader.save(this, filename);
    					saved = true;
    					setStatus(CacheState.SAVED);
        				sendSavedBroadcast(filename);
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		if (!saved) {
    			sendErrorBroadcast(setStatus(CacheState.ERROR_SAVING), filename, null);
    		}
 	}

 	/**
 	 * Keeps the field and the stored copy in step and returns its argument, so callers can pass
 	 * setStatus(X) straight into sendErrorBroadcast.
 	 */
 	private CacheState setStatus(CacheState what) {
		status = what;
		putStatus("STATUS", what);
		return what;
	}
	
 	private void putStatus(String key, CacheState value) {
		// commit writes synchronously, so the stored value is in place before the next step, and
		// every call comes from onHandleIntent on the worker thread.
		final SharedPreferences shared = getSharedPreferences(Radio145028_PlaylistManager.getActionPrefix().substring(0, Radio145028_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (shared != null) {
			final SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
 	/**
 	 * Returns UNKNOWN when nothing is stored yet, and a stored name that matches no CacheState
 	 * constant makes valueOf throw IllegalArgumentException. Because the value is persisted, it
 	 * still reads LOADING, EXPANDING or SAVING if the process ended mid-operation.
 	 */
 	static CacheState readStatus(final ContextWrapper context) {
 		CacheState state = CacheState.UNKNOWN;
		final SharedPreferences shared = context.getSharedPreferences(Radio145028_PlaylistManager.getActionPrefix().substring(0, Radio145028_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (shared != null && shared.contains("STATUS"))
			state = CacheState.valueOf(shared.getString("STATUS", CacheState.UNKNOWN.name()));
		return state;
	}
	
 	static boolean isExpanding(final ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.EXPANDING;
	}

 	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}

 	static boolean isSavingOrExpanding(final ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}

	/**
	 * MAX_AGE_MILLISECS is 0, so a load started this way accepts a file of any age and never
	 * reports STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Radio145028_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio145028_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

 	/**
 	 * The status name is always present, while filename and playlistID are added only when
 	 * non-null, so receivers must treat both as optional.
 	 */
 	private void sendErrorBroadcast(final CacheState state, final String filename, final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio145028_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", state.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
 	private void sendSavedBroadcast(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio145028_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
