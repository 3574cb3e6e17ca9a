/*
 * Runs playlist work requested by intents, one request at a time on the IntentService worker
 * thread: it loads a playlist from a file, expands the current playlist from string-array
 * resources, and saves a playlist to a file, announcing each outcome with a local broadcast.
 * CANCEL is handled early, in onStartCommand on the main thread, by setting flags and cancelling
 * the active loader or expander, which the worker checks once that step returns. The static
 * currentPlaylist links the requests: LOAD sets it, EXPAND reads it and replaces it with the
 * expanded result, and SAVE writes it out. Every status change goes through setStatus, which also
 * stores it in shared preferences so readStatus and the isX helpers can check progress from other
 * components.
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

/** Load, expand, save, cancel */
public class Radio145030_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names below start with this prefix; the extra keys use a different
	 * prefix without the Radio145030 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.";
	}

    /**
     * Set in onCreate, which IntentService runs before any intent reaches onHandleIntent, so every
     * broadcast below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The current playlist
    private static Playlist currentPlaylist;

    public Radio145030_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Radio145030_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    
    @Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// While saving, the loader is left alone so the save can finish; otherwise a pending or
    	// running load is marked cancelled by setting its state directly.
    	if (status != CacheState.SAVING) {
    		// Stop loading the file, if in progress
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	// Stop expanding, if in progress
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader
	 * or expander at once instead of waiting behind queued work; the CANCEL is still queued by
	 * super and does nothing in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = intent != null ? intent.getAction() : null;
    	if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.CANCEL".equals(action)) {
    		cancelled = true;
        	// Stop loading or saving the file, if in progress
    		if (loader != null) {
    			// Unlike onDestroy, this cancels the loader whatever it is doing, including a
    			// save.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		// Stop expanding, if in progress
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(CacheState.LOADING);
        		String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
    			// If the extra is absent, 24 * 60 * 60 * 1000 = 86,400,000 ms applies;
    			// createLoadIntent sends 0, which turns the age check off in loadPlaylist.
    			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					24 * 60 * 60 * 1000);	// Default 1 day 
        		if (filename == null || "".equals(filename)) {
        			setStatus(CacheState.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation is checked after loading returns and wins over a loaded
            		// playlist, so currentPlaylist is left unchanged.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(CacheState.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
        				if (playlist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
                			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
                			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                			broadcastManager.sendBroadcast(broadcast);
            			}		
            		} else {
	        			Intent broadcast = new Intent();
	        			broadcast.setAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
	        			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
	        			broadcastManager.sendBroadcast(broadcast);
            		}
        		}
        	} else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(CacheState.EXPANDING);
        		Playlist playlist = currentPlaylist;
        		if (playlist != null) {
	        		String playlistId = playlist.id;
	        		// Each id defaults to 0, which is not a valid resource id, so the caller must
	        		// supply all four for getStringArray below to succeed.
	        		int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int typesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
	        		// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
	        		boolean save = !"".equals(filename)
	        				&& intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	
	        		Playlist expanded = null;
	        		// A cancel received before this request started is reported at once, without
	        		// expanding.
	        		if (cancelled) {
	        			setStatus(CacheState.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        		} else if (playlist != null) {
	             		Resources res = getResources();
	            		if (res != null) {
	                    	// Kept in a field so onStartCommand and onDestroy can cancel it
	                    	// mid-expansion; the expanded playlist keeps the source's id, folder,
	                    	// artist, genre, description and album.
	                    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	                    	if (expander != null) {
	                    		String[] filesList = res.getStringArray(filesResId);
	                    		String[] titlesList = res.getStringArray(titlesResId);
	                    		String[] descriptionsList = res.getStringArray(descriptionsResId);
	                    		String[] typesList = res.getStringArray(typesResId);
	                    		expander.artist = playlist.artist;
	                    		expander.genre = playlist.genre;
	                    		expander.description = playlist.description;
	                    		expander.album = playlist.album;
	                   			expanded = expander.expand(filesList, titlesList, descriptionsList, typesList).build();
	                    	}
	            		}
	        		}
	        		// The CANCELLED_EXPANDING status set above marks a cancel that has already
	        		// been broadcast, so it is not reported twice.
	        		if (status == CacheState.CANCELLED_EXPANDING) {
	        			// Already reported when the request arrived cancelled
	        		} else if (expander != null && expander.isCancelled()) {
	        			setStatus(CacheState.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (expanded != null) {
	            		setStatus(CacheState.EXPANDED);
	            	    // AudioService gets the expanded playlist.
	            	    // currentPlaylist is switched to the expanded one only afterwards.
	            	    AudioService.onPlaylistExpanded(expanded);
	        			if (expanded != null) {
	            			Intent broadcast = new Intent();
	            			broadcast.setAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			currentPlaylist = expanded;
	            			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	            			broadcastManager.sendBroadcast(broadcast);
	        			} 
	        			// Saving comes after the broadcast and moves status on to SAVED or
	        			// ERROR_SAVING, so EXPANDED does not stay the stored status.
	        			if (save) {
	        				savePlaylist(expanded, filename);
	        			}
	        		} else {
	        			setStatus(CacheState.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
        		} else {
        			// With no current playlist there is no filename or id to report.
        			setStatus(CacheState.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	} else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.SAVE".equals(action)) {
    			// Saves whatever is current; a null playlist or filename ends in ERROR_SAVING.
    			setStatus(CacheState.SAVING);
        		savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"));
        	} else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.CANCEL".equals(action)) {
        		// Cancelling is handled in onStartCommand
        	}
    	}
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile CacheState status = CacheState.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns a playlist only when loading was neither cancelled nor failed and the file is fresh
     * enough. Example: maxAge 86,400,000 and a file changed two days ago gives age 172,800,000,
     * which is over the limit, so STALE and null; a lastModified in the future gives a negative
     * age, also STALE. A cancelled load leaves status at LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
            	// Taken before loading so the time spent loading does not count towards the file's
            	// age.
            	long now = System.currentTimeMillis();
	    		loader.load(this, filename);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
            		long ageMilliseconds = now - loader.lastModified;
                	if (maxAgeMillisecs > 0
                			&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs)) {
                		setStatus(CacheState.STALE);
                	} else {
                		result = loader.getPlaylist(this);
                		setStatus(CacheState.FRESH);
                	    // AudioService gets the playlist before PLAYLIST_LOADED is broadcast and
                	    // before currentPlaylist is set.
                	    AudioService.onPlaylistLoaded(result);
                	}
            	} else if (loader.hasFailed()) {
            		setStatus(CacheState.ERROR_LOADING);
            	}
        	} catch(FileNotFoundException error) {
        		setStatus(CacheState.NOT_FOUND);
        	} catch (IOException error) {
        		error.printStackTrace();
            	setStatus(CacheState.ERROR_LOADING);
        	} 
    	}
    	return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(CacheState.SAVING);
    		// Replacing the loader field lets a CANCEL reach this save through loader.state.
    		loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
			try {
				loader.save(this, filename);
	    		setStatus(CacheState.SAVED);
	    		broadcastSaved(filename);
	    		// Returning here skips the error report below, which every other path reaches.
	    		return;
			} catch (IOException error) { 
				error.printStackTrace();
			}
    	}
    	setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(CacheState status) {
    	this.status = status;
    	// The field is updated first, then the value is stored in preferences.
    	saveStatus("STATUS", status);
    }

    private void saveStatus(String key, CacheState status) {
    	SharedPreferences sp = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor spe = sp.edit();
    		if (spe != null) {
    			spe.putString(key, status.name());
				// commit writes synchronously on the worker thread, so once setStatus returns,
				// readStatus in another component sees the new value; the preferences name must
				// match the one in readStatus.
				spe.commit();
    		}
    	}
	}
    
    
    /**
     * Returns UNKNOWN if no status was ever stored; a stored name that is not a CacheState
     * constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static CacheState readStatus(ContextWrapper context) {
    	CacheState status = CacheState.UNKNOWN;
		// Default unknown
    	SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev540689.app539132.Radio145030.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		String name = sp.getString("STATUS", status.name());
    		status = Enum.valueOf(CacheState.class, name);
    	}
    	return status;
    }
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == CacheState.EXPANDING;
	}
	/**
	 * These helpers read the stored status, not the field, so they work without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.LOADING 
				|| status == CacheState.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.SAVING 
				|| status == CacheState.EXPANDING; 
	}

    /**
     * Names this class explicitly, so the intent starts this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.LOAD", null,
    			context, Radio145030_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		// Do not check max age
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status name tells receivers which stage failed or was cancelled; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
