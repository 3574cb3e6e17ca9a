/*
 * Loads a cached playlist from a file, expands the current playlist from four string-array
 * resources, and saves it back, reporting each outcome through local broadcasts. onHandleIntent
 * picks LOAD, EXPAND or SAVE by the action that follows getActionPrefix(). Each step records a
 * CacheState both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers. The static currentPlaylist links the steps: a successful
 * load or expand replaces it, and EXPAND and SAVE read it. A CANCEL intent marks the loader and
 * expander in use so the running step stops.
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

public class Radio145115_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance; only setCurrentPlaylist and the two success
	 * broadcasts write it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist (Playlist playlist) {
		Radio145115_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist () {
		return Radio145115_PlaylistManager.currentPlaylist;
	}
	    
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Replaced at the start of each load, expand or save; volatile so a cancel from the main
	 * thread reaches the instance the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset once set, so every later LOAD or EXPAND handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
		
	 public Radio145115_PlaylistManager() {
			super("Radio145115_PlaylistManager");
	}
	 
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress runs to completion; a
		// loader that is loading is cancelled.
		if (this.status != CacheState.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because IntentService runs queued
			// intents one at a time on its worker, so a queued cancel would only arrive after the
			// work it should stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
		
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
        	setStatus(CacheState.LOADING);
            final String filename = 
            	intent.getStringExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent passes
            // 0, which turns the age check off.
            final long maxAgeMillisecs =
            	intent.getLongExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS",
            		86400000L);
            // broadcastError leaves out a null filename, so receivers get only the status.
            if (filename == null || "".equals(filename)) {
            	setStatus(CacheState.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }                        
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading, so a cancel during the load is reported as CANCELLED_LOADING
            // even if loadPlaylist already set FRESH and told AudioService.
            if (this.cancelled || 
            	(this.loader != null && this.loader.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled())
               ) {
            	setStatus(CacheState.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }            
            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels with the
            // broadcast so receivers can tell why nothing loaded.
            if (playlist == null)  {
            	Intent broadcastIntent = new Intent();
               	broadcastIntent.setAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                	                	
               	broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", this.status.name());
               	broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
               	this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
               	broadcastPlaylistLoaded(filename, playlist);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(CacheState.EXPANDING);
        	// Works on the shared playlist, so an earlier successful LOAD or a setCurrentPlaylist
        	// call must have set it.
        	Playlist playlist = getCurrentPlaylist();
        	if (playlist == null) {
        		setStatus(CacheState.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = playlist.id;
            // Each ID defaults to 0 when absent and is handed to getStringArray unchanged.
            int filesArrayResId =
            	intent.getIntExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesArrayResId =
            	intent.getIntExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsArrayResId =
            	intent.getIntExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesArrayResId =
            	intent.getIntExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
            // A null filename passes this test because "".equals(null) is false; savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && 
            	intent.getBooleanExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            		false);
            Playlist expandedPlaylist =
            	expandPlaylist(
            		playlist,
                   	filesArrayResId,
                   	titlesArrayResId,
                   	descriptionsArrayResId,
                   	trackTypesArrayResId);
            // expandPlaylist already sent the error broadcast in this case, so returning here
            // avoids sending a second one.
            if (this.status == CacheState.CANCELLED_EXPANDING)
            	return;	// reported by expandPlaylist
           	if (this.expander != null &&
           		this.expander.isCancelled()) {
        		setStatus(CacheState.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
           		return;	// cancelled
           	}                    
           	if (expandedPlaylist != null) {
        		setStatus(CacheState.EXPANDED);
        		// The audio service, receivers and currentPlaylist all get the expanded one.
        		AudioService.onPlaylistExpanded(
        			expandedPlaylist);
               	broadcastPlaylistExpanded(expandedPlaylist);
            	if (saveAfterExpanding) {
            		// Runs after the expanded broadcast, so the stored status moves on from
            		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            		savePlaylist(expandedPlaylist, filename);
            	}
            } else {
        		setStatus(CacheState.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            	return;
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        	setStatus(CacheState.SAVING);
            final String filename =
            	intent.getStringExtra(
            		"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
            // A null current playlist or missing filename ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        }
	}
		
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	   	this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
            	// Taken before the load, so the age is measured from when the request started.
            	long now = System.currentTimeMillis();
            	this.loader.load(this, filename);
                // No status change here; the caller sees the cancelled loader and reports
                // CANCELLED_LOADING.
                if (this.loader.isCancelled())
                	return null;
                if (this.loader.hasFailed()) {
                	setStatus(CacheState.ERROR_LOADING);
                	return null;
                }
            	long ageMillisecs = now - this.loader.lastModified;            	
				// Example: with maxAge 86400000 and a file modified 30 hours ago, age is 108000000
				// ms, which exceeds the limit, so the result is STALE and null. A negative age (a
				// modification time in the future) is also stale, and a maxAge of 0 or less skips
				// the check.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
            		setStatus(CacheState.STALE);
            	else {
					playlist = this.loader.getPlaylist(this);
					setStatus(CacheState.FRESH);
					// AudioService hears of the load before the PLAYLIST_LOADED broadcast goes
					// out.
					AudioService.onPlaylistLoaded(playlist);	// on load
				}
			} catch (FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);			
            	playlist = null;
			} catch (IOException e) {				
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
				playlist = null;
			}
        }
        return playlist;
	}
	
	private Playlist expandPlaylist(
		Playlist playlist,
		int filesArrayResId,
		int titlesArrayResId,
		int descriptionsArrayResId,
		int trackTypesArrayResId
	)
	{
		// A pending cancel is broadcast here, which is why onHandleIntent returns quietly on
		// CANCELLED_EXPANDING.
		if (this.cancelled) {
	    	setStatus(CacheState.CANCELLED_EXPANDING);
	    	broadcastError(null, playlist.id);
			return null;
		}
		if (playlist == null)
			return null;
    	Resources resources = this.getResources();
		if (resources == null)
			return null;
		this.expander =
			new Playlist.PlaylistExpander(playlist.id, playlist.folder);
        if (this.expander == null)
        	return null;
    	String[] files = null;
    	String[] titles = null;
    	String[] descriptions = null;
    	String[] trackTypes = null;
		// All four IDs must name existing string arrays; getStringArray throws
		// Resources.NotFoundException otherwise, and this method does not catch it.
		files =
			resources.getStringArray(filesArrayResId);
		titles =
			resources.getStringArray(titlesArrayResId);
		descriptions =
			resources.getStringArray(descriptionsArrayResId);								
		trackTypes =
			resources.getStringArray(trackTypesArrayResId);
		// The expander takes id and folder in its constructor; these metadata fields are copied so
		// the built playlist keeps them.
		this.expander.title = playlist.title;							   	
		this.expander.author = playlist.author;
		this.expander.description = playlist.description;
		this.expander.imageUrl = playlist.imageUrl;							
        return this.expander.expand(files, titles, descriptions, trackTypes).build();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(CacheState.ERROR_SAVING);
        	broadcastError(filename, null);
			return;
		}
    	setStatus(CacheState.SAVING);
        // A fresh loader wraps the playlist, so a CANCEL targets this save, although onDestroy
        // leaves it running while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;
        try {
        	this.loader.save(this, filename);
        	setStatus(CacheState.SAVED);            	
        	broadcastSaved(filename);
        	return;
		} catch (IOException e) {				
			e.printStackTrace();
		}
		setStatus(CacheState.ERROR_SAVING);
       	broadcastError(filename, null);
	}

	/**
	 * Every action string is this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.";
	}

	/**
	 * Each transition is persisted, so readStatus sees the last state even after this service has
	 * stopped.
	 */
	private void setStatus(CacheState status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, CacheState status) {
		SharedPreferences preferences =
			this.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is already in place when the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a CacheState.
	 */
	static CacheState readStatus(ContextWrapper context) {
		CacheState status = CacheState.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status =
				CacheState.valueOf(preferences.getString("STATUS", CacheState.UNKNOWN.name()));
		}		
		return status;
	}
	
	/**
	 * If the process dies partway through a step, the stored EXPANDING, LOADING or SAVING stays in
	 * place until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState status = readStatus(context);
		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the cached file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = 
			new Intent(getActionPrefix() + "action.LOAD", null, context,
			Radio145115_PlaylistManager.class);
		serviceIntent.putExtra(
	 		 	"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
		  		filename);
		serviceIntent.putExtra(
				"com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return serviceIntent;
	}

	/**
	 * The shared playlist is set before sending, so receivers that call getCurrentPlaylist see the
	 * new one.
	 */
	private void broadcastPlaylistLoaded(
			String filename,
    		Playlist playlist
	)
	{
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * As with loading, currentPlaylist is updated before receivers are notified.
	 */
	private void broadcastPlaylistExpanded(
    		Playlist playlist
	)
	{
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.localBroadcastManager.sendBroadcast(intent);
	}
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
    	this.localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the status set just before the call; a null filename or playlist ID is left out of
     * the extras.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null)
    		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	this.localBroadcastManager.sendBroadcast(intent);
    }

} // PlaylistManager
