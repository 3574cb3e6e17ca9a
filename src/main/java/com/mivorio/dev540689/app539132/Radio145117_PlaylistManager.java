/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one and four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a CacheState in a volatile field and,
 * through setStatus, in SharedPreferences, where static helpers such as readStatus let other
 * components check progress. Outcomes go out as local broadcasts carrying filename, playlist ID or
 * status, and loaded or expanded playlists land in a static field. CANCEL is caught in
 * onStartCommand on the main thread, flagging the shared loader and expander while the worker is
 * busy.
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

public class Radio145117_PlaylistManager extends IntentService {

    /**
     * Every action constant below starts with this prefix, which getActionPrefix exposes; the
     * extra keys use a different prefix without Radio145117.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.";
	
	/**
	 * Request actions handled in onHandleIntent; CANCEL takes effect earlier, in onStartCommand.
	 */
	private static final String LOAD = 
			"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.LOAD";
    private static final String EXPAND = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.EXPAND";
    private static final String SAVE = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.SAVE";
    private static final String CANCEL = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; ERROR always carries the STATUS extra.
     */
    private static final String PLAYLIST_LOADED = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = 
    		"com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.ERROR";

    /**
     * The four resource-ID extras name the string arrays EXPAND reads, and each defaults to 0 when
     * absent.
     */
    private static final String FILES_RES_ID = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for LOAD; a value of 0 or less turns the staleness check off, and a missing
     * extra means 86,400,000 ms, one day.
     */
    private static final String MAX_AGE_MILLISECS =
            "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_ID = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = 
    		"com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    /**
     * Key and preferences file holding the name of the last CacheState written by storeStatus.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev540689.app539132.Radio145117.PlaylistManager";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance; replaced after each successful LOAD or
     * EXPAND and read as the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread; loadPlaylistFile and savePlaylist each put a new object in
     * loader.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Set only by CANCEL; this class never clears it.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio145117_PlaylistManager() {
        super("Radio145117_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending load is marked cancelled unless status is SAVING, since the loader
     * field then holds the one savePlaylist installed; a running or pending expansion is cancelled
     * in every case.
     */
    @Override
    public void onDestroy() {
        if (status != CacheState.SAVING
                && loader != null) {
            if (loader.isLoading()
                    || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag the work the worker
     * thread is doing now instead of waiting behind it; the CANCEL intent is still queued and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (CANCEL.equals(action)) {
                    cancelRequested = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /* Load the playlist from a local file. */
            if (LOAD.equals(action)) {
                setStatus(CacheState.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                final long maxAgeMs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeMs);
                }
                else {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrived during the load wins even if
                // loadPlaylistFile already set FRESH; the sender then gets ERROR with
                // CANCELLED_LOADING instead of PLAYLIST_LOADED.
                if (cancelRequested
                        || (loader != null
                            && loader.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    /* Playlist file was loaded OK; broadcast it. */
                    if (playlist != null) {
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        Intent completionIntent = new Intent();
                        completionIntent.setAction(PLAYLIST_LOADED);
                        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        /*
                		 * Set current playlist.
                		 */
                        setCurrentPlaylist(playlist);
                        /*
                		 * Also set filename and playlist ID.
                		 */
                        completionIntent.putExtra(FILENAME, filename);
                        completionIntent.putExtra(PLAYLIST_ID, 
                				playlist.id);
                        broadcaster.sendBroadcast(completionIntent);
                    }
                }
                else {
                    // loadPlaylistFile has already set the status: STALE, NOT_FOUND or
                    // ERROR_LOADING. A loader that failed without an exception also sets
                    // ERROR_LOADING. The STATUS extra carries that value.
                    Intent completionIntent = new Intent();
                    completionIntent.setAction(PLAYLIST_NOT_LOADED);
                    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completionIntent.putExtra(STATUS, status.name());
                    completionIntent.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(completionIntent);
                }
            }

            /* Expand the current playlist with the string-array resources
             * whose IDs are passed in the Intent. */
            else if (EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);
            	Playlist playlist = null;
            	// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
            	// source part-way; its ID is kept for the error broadcasts below.
            	final Playlist workingPlaylist = currentPlaylist;
            	if (workingPlaylist != null) {
                    final String workingId = workingPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Auto-save needs the SAVE_AFTER_EXPANDING flag and a filename other than the
                    // empty string; a missing filename passes this test and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename)
                                                && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // Only a cancel already flagged is seen here; one arriving during expand is
                    // caught through expander.isCancelled afterwards.
                    if (cancelRequested) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    }
                    else if (workingPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                        	// Kept in the field rather than a local so CANCEL and onDestroy can
                        	// reach it from the main thread while expand runs; it is given the
                        	// source's ID and folder, then its artist, artwork, album and genre.
                        	expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.folder);
                            if (expander != null) {
                                final String[] fileUrls = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.artist = workingPlaylist.artist;
                                expander.artwork = workingPlaylist.artwork;
                                expander.album = workingPlaylist.album;
                                expander.genre = workingPlaylist.genre;
                                playlist = expander.expand(fileUrls, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null
                    		&& expander.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, workingId);
                        return;
                    }
                    // AudioService is told first, then the static playlist is replaced and
                    // PLAYLIST_EXPANDED sent; with auto-save the status moves on through SAVING to
                    // SAVED or ERROR_SAVING, so EXPANDED is not the final state.
                    if (playlist != null) {
                        setStatus(CacheState.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent completionIntent = new Intent();
                            completionIntent.setAction(PLAYLIST_EXPANDED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            /*
                    		 * Set current playlist.
                    		 */
                            setCurrentPlaylist(playlist);
                            /*
                    		 * Also set playlist ID.
                    		 */
                            completionIntent.putExtra(PLAYLIST_ID,
                    				playlist.id);
                            broadcaster.sendBroadcast(completionIntent);
                        }
                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, workingId);
                    }
                }
                else {
                    // No current playlist to expand, so the ERROR broadcast carries neither
                    // filename nor playlist ID.
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            /* Save the current playlist to a file. */
            else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null playlist or filename into
                // ERROR_SAVING.
                setStatus(CacheState.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (CANCEL.equals(action)) {
            	/* Cancellation is handled in onStartCommand. */
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IOException, setting the
     * matching status except on cancel. FRESH is set only when a playlist is returned.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMs) {
        // Stored in the shared field so CANCEL can flag it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the file's age is measured from the start of
                // the request.
                long systemTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null with no status change, leaving LOADING for
                // onHandleIntent's cancel check to replace.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                    return null;
                }
                // With the default maximum of 86,400,000 ms, a file modified 90,000,000 ms before
                // systemTime is STALE; a lastModified later than systemTime gives a negative age
                // and is also STALE; with maxAgeMs 0, as createLoadIntent sends, neither test
                // runs.
                long fileAgeMs = systemTime - loader.lastModified;
                if (maxAgeMs > 0
                        && (fileAgeMs < 0 || fileAgeMs > maxAgeMs)) {
                    setStatus(CacheState.STALE);
                    return null;
                }
                // AudioService gets the playlist here, before the caller's cancel check, so it is
                // informed even of a load later reported as cancelled.
                final Playlist playlist = loader.getPlaylist(this);
                setStatus(CacheState.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return  playlist;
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
     * Writes through a loader wrapping the playlist, then sends PLAYLIST_SAVED; a null playlist, a
     * null or empty filename or an IOException all fall through to ERROR_SAVING and an ERROR
     * broadcast that names the filename when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            // Replaces the shared loader, so a later CANCEL flags this saver, while onDestroy
            // leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(CacheState.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the volatile field, which broadcastError reads for the
     * STATUS extra, and the preferences file, which the static helpers read.
     */
    private void setStatus(CacheState cacheState) {
        status = cacheState;
        storeStatus(PREF_STATUS, cacheState);
    }

    private void storeStatus(String key, CacheState cacheState) {
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, cacheState.name());
                // commit writes synchronously, so the new value is stored before this method
                // returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status through any context, so callers need no service instance; an
     * absent key gives UNKNOWN, and in this class every stored value comes from storeStatus as a
     * CacheState name that valueOf can parse.
     */
    static CacheState readStatus(ContextWrapper contextWrapper) {
        CacheState returnStatus = CacheState.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                returnStatus = CacheState.valueOf(settings.getString(PREF_STATUS,
                        CacheState.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }

    /**
     * Tests the persisted status, so it reflects the last step recorded by any instance of this
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final CacheState status = readStatus(contextWrapper);
        return status == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final CacheState status = readStatus(contextWrapper);
        return (status == CacheState.LOADING
                || status == CacheState.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final CacheState status = readStatus(contextWrapper);
        return (status == CacheState.SAVING
                || status == CacheState.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 turns off the staleness
     * check, so a file of any age loads.
     */
    static Intent createLoadIntent(Context packageContext,
                                   String filename) {
        Intent intent = new Intent(LOAD,
                null, packageContext, Radio145117_PlaylistManager.class);
        intent.putExtra(FILENAME,
                filename);
        intent.putExtra(MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent completionIntent = new Intent();
        completionIntent.setAction(PLAYLIST_SAVED);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(FILENAME,
        		filename);
        broadcaster.sendBroadcast(completionIntent);
    }

    /**
     * STATUS comes from the status field, so setStatus must run before this; filename and playlist
     * ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent completionIntent = new Intent();
        completionIntent.setAction(ERROR);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            completionIntent.putExtra(FILENAME,
                    filename);
        }
        if (playlistId != null) {
            completionIntent.putExtra(PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(completionIntent);
    }

    /**
     * Returns the action prefix used in Intents sent to and from this service.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
