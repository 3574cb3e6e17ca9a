/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * loadPlaylist and savePlaylist wrap a Playlist.PlaylistLoader, and expansion builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander. Each step records a
 * CacheState through setStatus, which also writes it to shared preferences so that the static
 * query methods can read it from any Context. The static currentPlaylist is shared with the rest
 * of the app and is replaced just before a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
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

public class Radio145024_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist that EXPAND and SAVE read. broadcastLoaded and broadcastExpanded set
	 * it, and other classes can set it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Every action and broadcast name starts with this prefix; for example, the load action is the
	 * prefix plus "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev540689.app539132.Radio145024.PlaylistManager.";
	}
	
	public Radio145024_PlaylistManager() {
		super("Radio145024_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While saving, loader holds the save in progress because savePlaylist reuses the field,
		// so it is left running; otherwise a pending or running load is marked cancelled.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(CacheState.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
				// Without this extra the maximum age is 24 hours (86,400,000 ms). createLoadIntent
				// passes 0, which accepts a file of any age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				// A missing or empty file name fails at once with ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// Checked after loading returns because a CANCEL can arrive during the load; a
				// cancellation overrides whatever status loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CacheState.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A null playlist (stale, missing or failed) becomes a PLAYLIST_NOT_LOADED
				// broadcast that carries the status loadPlaylist set.
				broadcastLoaded(fileName, playlist);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(CacheState.EXPANDING);

				// Expansion starts from the shared playlist; without one there is nothing to
				// expand.
				final Playlist plOld = currentPlaylist;
				if (plOld == null) {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is kept here so that error broadcasts can still name the playlist after
				// expansion.
				final String id = plOld.id;
				final int filesResourceId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);			
				final int titlesResourceId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);			
				final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);			
				final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);			
				final String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
				// Saving needs the SAVE_AFTER_EXPANDING extra and a file name other than empty;
				// savePlaylist separately rejects a null name.
				final boolean save = (! "".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist plNew = null;
				if (cancelled) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, plOld.id);
					return;
				} else if (plOld != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding so that onStartCommand and
						// onDestroy can cancel it midway.
						expander = new Playlist.PlaylistExpander(plOld.id, plOld.folder);
						if (expander != null) {
							final String urls[] = res.getStringArray(filesResourceId);
							final String titles[] = res.getStringArray(titlesResourceId);
							final String descriptions[] = res.getStringArray(descriptionsResourceId);
							final String trackTypes[] = res.getStringArray(trackTypesResourceId);
							// Playlist-level details are copied from the old playlist; only the
							// tracks come from the resource arrays.
							expander.author = plOld.author;
							expander.genre = plOld.genre;
							expander.imageUrl = plOld.imageUrl;
							expander.description = plOld.description;
							plNew = expander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion may still leave a built playlist; it is discarded here
				// and reported as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(CacheState.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (plNew != null) {
					setStatus(CacheState.EXPANDED);
					
					// Called with the new playlist before broadcastExpanded replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(plNew);

					if (plNew != null) {
						broadcastExpanded(plNew);
					}
					// The save runs after the broadcast, so receivers see the expanded playlist
					// before it is written.
					if (save) {
						savePlaylist(plNew, fileName);
					}
				} else {
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(CacheState.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or file
				// name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist only when its age fits maxAge, and null otherwise; the status
	 * records why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so time spent loading does not count toward
        		// the file's age.
        		final long currentTime = System.currentTimeMillis();
        		loader.load(this, fileName);
        		// A cancelled load leaves status at LOADING and returns null; a failed load sets
        		// ERROR_LOADING.
        		if (! loader.isCancelled() && ! loader.hasFailed()) {
        			final long age = currentTime - loader.lastModified;
        			// For example, with maxAge 86,400,000 and a file modified two hours earlier,
        			// age is 7,200,000 and the result is FRESH. A lastModified later than
        			// currentTime gives a negative age and STALE.
        			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
        				playlist = loader.getPlaylist(this); 
        				setStatus(CacheState.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
        			} else {
        				setStatus(CacheState.STALE);
        			}
        		} else if (! loader.isCancelled()) {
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
	 * Writes pl through a new loader and broadcasts PLAYLIST_SAVED. A missing input or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && ! "".equals(fileName)) {
			setStatus(CacheState.SAVING);
			// This replaces the loader field, which is why onDestroy leaves it running while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
	        	try {
	        		loader.save(this, fileName);
					setStatus(CacheState.SAVED);
					
					broadcastSaved(fileName);
	        		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(CacheState newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void persistStatus(String key, CacheState value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status without needing a running service, and returns UNKNOWN when none
	 * has been stored yet.
	 */
	static CacheState getStatus(ContextWrapper context) {
		CacheState loadedStatus = CacheState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145024.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			loadedStatus = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return loadedStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == CacheState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final CacheState loadedStatus = getStatus(context); 
		return (loadedStatus == CacheState.LOADING || loadedStatus == CacheState.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final CacheState loadedStatus = getStatus(context); 
		return (loadedStatus == CacheState.SAVING || loadedStatus == CacheState.EXPANDING);
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 disables the age check.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio145024_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; the file name and
	 * id are added only when they are known.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The playlist is published through currentPlaylist before the broadcast, because the intent
	 * carries only its id.
	 */
	private void broadcastLoaded(String fileName, Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(pl);
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			broadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(Radio145024_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * A null playlist is ignored without any broadcast.
	 */
	private void broadcastExpanded(Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(pl);
			intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
