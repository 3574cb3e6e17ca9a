/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. A load reads a cached file and rejects it if it
 * is too old. An expand needs the static sharedPlaylist that a load or setSharedPlaylist has
 * already set: it builds a fuller playlist from string-array resources, replaces sharedPlaylist
 * with it, and can save it. Each step writes a CacheState to a private SharedPreferences file so
 * that the static readStatus helpers can report progress without binding to the service. Cancel
 * requests are handled on the main thread in onStartCommand, so they act while a job is still
 * running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Radio145116_PlaylistManager extends IntentService {
	/**
	 * Static so that the playlist outlives a single service instance; LOAD and EXPAND write it,
	 * and SAVE writes it out.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Shared root for the action and broadcast names below, so receivers can build the same
	 * strings.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145116.PlaylistManager.";
	}
	
	//Intent actions
	private static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";
	
	//Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";
	
	// Extras (these keys do not carry the "Radio145116." part of the prefix)
	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Kept in memory as well as in preferences so that broadcastError and the NOT_LOADED broadcast
	 * can put the latest state in EXTRA_STATUS.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio145116_PlaylistManager() {
		super("Radio145116_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio145116_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	static Playlist getSharedPlaylist() {
		return Radio145116_PlaylistManager.sharedPlaylist;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the loader created by savePlaylist, so it is left alone
		// and a write in progress is not marked cancelled.
		if(status != CacheState.SAVING) {
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isLoading())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must act here: onHandleIntent runs queued intents one after another, so a
			// cancel handled there would wait until the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day. A value of 0 disables the age check in
				// loadPlaylist.
				final long milliSecondsAllowed = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if(filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, milliSecondsAllowed);
				}
				else {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// sends CANCELLED_LOADING instead of a result.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(CacheState.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(loadedPlaylist == null) {
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here says why nothing was loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING, as set inside loadPlaylist.
					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(statusIntent);
				} else {
					if(loadedPlaylist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so a receiver that reacts by sending
						// EXPAND finds the playlist.
						sharedPlaylist = loadedPlaylist;
						statusIntent.putExtra(EXTRA_FILENAME, filename);
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheState.EXPANDING);
				final Playlist expandedPlaylist;
				Playlist playlist = getSharedPlaylist();
				// Captured now so that the later broadcasts can still name the playlist.
				final String playlistId = playlist != null ? playlist.id : "";
				if (playlist == null) {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				boolean mightSavePlaylist = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				else if(playlist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The expander keeps a reference here so that onStartCommand can cancel it
						// while expand runs.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if(playlistExpander != null) {
							final String[] files = resources.getStringArray(fileResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.artist = playlist.artist;
							playlistExpander.link = playlist.link;
							// The four arrays are passed to expand together, and the base
							// playlist's author, image URL, artist and link are copied onto the
							// result.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}
				// A cancel during expand takes precedence over any playlist that was built.
				if((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null) {
					setStatus(CacheState.EXPANDED);
					// AudioService is told before the broadcast and before sharedPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, SAVE writes the expanded playlist and not the one that was
						// loaded.
						sharedPlaylist = expandedPlaylist;
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
					if(mightSavePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(CacheState.SAVING);
				// Saves whatever sharedPlaylist holds now, so a SAVE sent before any load or
				// expand ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// This is handled in onStartCommand, not here.
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, a missing file or a stale file, after setting the matching
	 * status; it returns the playlist only when the file is fresh.
	 */
	private Playlist loadPlaylist(String filename, long milliSecondsAllowed) {
		Playlist playlist2Return = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before load runs, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader != null && playlistLoader.isCancelled()) {
					// Cancelled
					playlist2Return = null;
				}
				else if(playlistLoader != null && playlistLoader.hasFailed()) {
					setStatus(CacheState.ERROR_LOADING);
					playlist2Return = null;
				}
				else {
					// Example: with the default one-day limit (86,400,000 ms), a file changed 25
					// hours ago gives 90,000,000, which is too old. A negative age, from a
					// timestamp in the future, is also rejected.
					final long fileAge = now - playlistLoader.lastModified;
					if(milliSecondsAllowed > 0 && (fileAge < 0 || fileAge > milliSecondsAllowed)) {
						// Ignore this stale file.
						setStatus(CacheState.STALE);
						playlist2Return = null;
					} else {
						playlist2Return = playlistLoader.getPlaylist(this);
						setStatus(CacheState.FRESH);
						AudioService.onPlaylistLoaded(playlist2Return);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(CacheState.NOT_FOUND);
				playlist2Return = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
				playlist2Return = null;
			}
		}
		return playlist2Return;
	}
	
	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING with
	 * an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheState.SAVING);
			// Replaces playlistLoader with a saving loader, which is the case onDestroy checks for
			// through the SAVING status.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(CacheState.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(CacheState status) {
		this.status = status;
		// Every status change is written to disk at once with commit, so readStatus in another
		// component sees it.
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, CacheState status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev540689.app539132.Radio145116.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it turns the stored enum name
	 * from putStatus back into a constant.
	 */
	static CacheState readStatus(ContextWrapper context) {
		CacheState status = CacheState.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev540689.app539132.Radio145116.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			status = CacheState.valueOf(settings.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
        return Radio145116_PlaylistManager.readStatus(context) == CacheState.EXPANDING;		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState result = Radio145116_PlaylistManager.readStatus(context);
        return result == CacheState.LOADING || result == CacheState.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState result = Radio145116_PlaylistManager.readStatus(context);
        return result == CacheState.SAVING || result == CacheState.EXPANDING;		
	}
	
    /** Create an intent to load a playlist from the given file. A max age of 0 accepts the cached file at any age. **/
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Radio145116_PlaylistManager.ACTION_LOAD, null, 
    			context, Radio145116_PlaylistManager.class);
    	intent.putExtra(Radio145116_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio145116_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
    			0L);
    	return intent;
    }
    
	/**
	 * Carries only the filename, so receivers match it against the save they asked for.
	 */
	private void broadcastSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusIntent);
	}
	
	/**
	 * Sends the current status, so callers must run setStatus before this to say which step
	 * failed. Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}
}
