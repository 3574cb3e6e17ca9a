/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a CacheState in the volatile status field
 * and in a shared-preferences entry, so the static readStatus helpers can report progress without
 * a service instance. Results go out as local broadcasts: loaded, not loaded, expanded, saved or
 * error. The last playlist that loaded or expanded is kept in a static field, which EXPAND and
 * SAVE then use as their input. A cancel intent is acted on in onStartCommand on the main thread,
 * where it flags the running loader or expander; the worker checks those flags after the call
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

public class Radio145026_PlaylistManager extends IntentService {
    
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name, and onDestroy compares it with SAVING.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Set from the main thread by a cancel intent. It is volatile so the worker thread sees it
     * when it checks after loading and before expanding.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and readable through getCurrentPlaylist. It
     * is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
     * savePlaylist also reuses this field for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Lets other code seed the playlist that EXPAND and SAVE read.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    
    public Radio145026_PlaylistManager () {
        // IntentService uses this name for its worker thread.
        super ("Radio145026_PlaylistManager");
    }

    /**
     *
     *   Managed Operations
     *
     ******************************************************************************************************************/
    
    @Override
    public void onCreate () {
        super.onCreate();
        
        // All outgoing broadcasts use this manager, so they stay inside the app process, and
        // receivers must register with LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // During a save the loader field holds the saver, so the SAVING check keeps a save in
        // progress from being marked cancelled.
        if ((status != CacheState.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // ask the running loader to stop
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Cancel is handled here, not in onHandleIntent, because onHandleIntent only runs after
        // the current queued work finishes. This method runs at once on the main thread.
        if ((intent != null) && (ACTION_CANCEL.equals (intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // LOAD: read the named file and publish the result.
        if (Radio145026_PlaylistManager.ACTION_LOAD.equals (action)) {
            setStatus (CacheState.LOADING);
            String playlistFileName = intent.getStringExtra (EXTRA_FILENAME);
            // If the extra is absent, the max age is 24 h, which is 86,400,000 ms.
            // createLoadIntent passes 0, and loadPlaylist then skips the staleness check.
            long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // The status is set before broadcastError because broadcastError reads the status
            // field.
            if ((playlistFileName == null) || "".equals (playlistFileName)) {
                setStatus (CacheState.ERROR_LOADING);
                broadcastError (playlistFileName, null);
                return;
            }
            // Returns null when the file is stale, missing or failed, or when the load was
            // cancelled; loadPlaylist sets the matching status.
            Playlist playlist = loadPlaylist (playlistFileName, maxAge);
            // Cancellation takes precedence over the result: even a playlist that did load is
            // dropped and reported as CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus (CacheState.CANCELLED_LOADING);
                broadcastError (playlistFileName, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction (ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast goes out, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra (EXTRA_FILENAME, playlistFileName);
                        playlistLoadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status name in this broadcast, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, tells receivers why nothing loaded.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra (EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra (EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
        } else if (Radio145026_PlaylistManager.ACTION_EXPAND.equals (action)) {
            // EXPAND: build a fuller playlist from string-array resources, using the current
            // playlist's id, folder and metadata.
            setStatus (CacheState.EXPANDING);
            Playlist playlist = null;
            // The playlist is copied to a local so that a setCurrentPlaylist call during the
            // expand does not change what is being expanded.
            Playlist initialPlaylist = currentPlaylist;
            if (initialPlaylist == null) {
                setStatus (CacheState.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }
            String playlistId = initialPlaylist.id;
            // Callers must supply all four array resource ids. The default 0 names no resource,
            // and getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFileName = intent.getStringExtra (EXTRA_FILENAME);
            // Saving needs the flag and a non-empty name. A null name passes this test, because
            // "".equals(null) is false, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals (playlistFileName))
                    && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

            // The cancel flag is checked before any expander is created, so a cancel that has
            // already arrived skips the work.
            if (cancelled) {
                setStatus (CacheState.CANCELLED_EXPANDING);
                broadcastError (null, initialPlaylist.id);
                return;
            } else if (initialPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before expand runs so that a cancel on
                    // the main thread can reach it.
                    expander = new Playlist.PlaylistExpander (initialPlaylist.id, initialPlaylist.folder);
                    if (expander != null) {
                        String files[] = resources.getStringArray (filesResId);
                        String titles[] = resources.getStringArray (titlesResId);
                        String descriptions[] = resources.getStringArray (descriptionsResId);
                        String types[] = resources.getStringArray (typesResId);
                        // Album-level metadata is carried over from the initial playlist; the
                        // resource arrays supply the per-track data.
                        expander.artist = initialPlaylist.artist;
                        expander.album = initialPlaylist.album;
                        expander.artwork = initialPlaylist.artwork;
                        expander.genre = initialPlaylist.genre;
                        playlist = expander.expand (files, titles, descriptions, types).build();
                    }
                }
            }

            // As with loading, a cancelled expander is reported as CANCELLED_EXPANDING even if it
            // produced a playlist.
            if ((expander != null) && expander.isCancelled ()) {
                setStatus (CacheState.CANCELLED_EXPANDING);
                broadcastError (null, playlistId);
            } else if (playlist != null) {
                setStatus (CacheState.EXPANDED);
                // Receives the expanded playlist, and is called before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded (playlist);
                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction (ACTION_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // Runs after the expanded broadcast. savePlaylist replaces the loader field and
                // sends its own saved or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist (playlist, playlistFileName);
                }
            } else {
                setStatus (CacheState.ERROR_EXPANDING);
                broadcastError (null, playlistId);
            }
        } else if (Radio145026_PlaylistManager.ACTION_SAVE.equals (action)) {
            // SAVE writes whatever currentPlaylist holds; a null playlist or file name ends in
            // ERROR_SAVING.
            setStatus (CacheState.SAVING);
            String playlistFileName = intent.getStringExtra (EXTRA_FILENAME);
            savePlaylist (currentPlaylist, playlistFileName);
        } else if (Radio145026_PlaylistManager.ACTION_CANCEL.equals (action)) {
        }
    }

    /**
     * Loads the file through a new PlaylistLoader and returns the playlist only when it is fresh.
     * Example: with maxAge 86,400,000 and a file modified 25 h before loading started, age is
     * 90,000,000, which is more than maxAge, so the status is STALE and null is returned without
     * calling getPlaylist. A negative age, meaning the file time is ahead of the clock, is also
     * stale. A maxAge of 0 or less accepts any age.
     */
    private Playlist loadPlaylist (String playlistFileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the age.
                long loadingStartedAt = System.currentTimeMillis();
                loader.load (this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadingStartedAt - loader.lastModified;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus (CacheState.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist (this);
                        setStatus (CacheState.FRESH);
                        // AudioService hears of the playlist before onHandleIntent replaces
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
                else {
                    setStatus (CacheState.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status. This catch must come before the
                // IOException one because FileNotFoundException is a subclass of it.
                setStatus (CacheState.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus (CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its inputs, wraps the playlist in a PlaylistLoader and writes it to the file. It ends
     * with a saved broadcast or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals (filename)) {
            setStatus (CacheState.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy does not cancel this
        // save.
        setStatus (CacheState.SAVING);
        loader = new Playlist.PlaylistLoader (playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save (this, filename);
            setStatus (CacheState.SAVED);
            broadcastSaved (filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus (CacheState.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     *
     *   Status Operations
     *
     ******************************************************************************************************************/
    
    private void setStatus (CacheState status) {
        // Each status change is persisted as well, so readStatus sees it from any Context.
        this.status = status;
        writeStatus (PREFERENCE_STATUS, status);
    }

    private void writeStatus (String name, CacheState status) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences (PREFERENCE_FILENAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString (name, status.name());
                // commit writes synchronously, unlike apply. The value is stored when setStatus
                // returns, and blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name matching no CacheState
     * constant makes valueOf throw IllegalArgumentException.
     */
    static CacheState readStatus (ContextWrapper context) {
        CacheState pmStatus = CacheState.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences (PREFERENCE_FILENAME, 0);
        if ((settings != null) && settings.contains (PREFERENCE_STATUS)) {
            pmStatus = CacheState.valueOf (settings.getString (PREFERENCE_STATUS, CacheState.UNKNOWN.name()));
        }
        return pmStatus;
    }

    static boolean isExpanding (ContextWrapper context) {
        // Like the two helpers below, this reads the persisted status, so it works without a
        // running service instance.
        return (readStatus (context) == CacheState.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        CacheState status = readStatus (context);
        return (status == CacheState.LOADING) || (status == CacheState.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        CacheState status = readStatus (context);
        return (status == CacheState.SAVING) || (status == CacheState.EXPANDING);
    }

    /**
     *
     *   Intent Builders
     *
     ******************************************************************************************************************/
    
    static Intent createLoadIntent (Context context, String filename) {
        // An explicit intent aimed at this service with action LOAD.
        Intent loadIntent = new Intent (ACTION_LOAD, null, context, Radio145026_PlaylistManager.class);
        loadIntent.putExtra (EXTRA_FILENAME, filename);
        // The cast matters: getLongExtra returns its default for an int extra, which would bring
        // back the 24 h limit instead of turning the staleness check off.
        loadIntent.putExtra (EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     *
     *   Outgoing Broadcasts
     *
     ******************************************************************************************************************/
    
    private void broadcastSaved (String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction (ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError (String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction (ACTION_ERROR);
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // Callers set status before calling this. The file name and id are added only when they
        // are non-null.
        errorIntent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     *
     *   Preferences
     *
     ******************************************************************************************************************/
    
    private static final String PREFERENCE_FILENAME = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager";
    /**
     * The preferences file and the key under which setStatus persists the status name.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     *
     *   Incoming Broadcasts
     *
     ******************************************************************************************************************/
    
    private static final String ACTION_LOAD = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.LOAD";
    /**
     * Actions this service accepts. Only LOAD has an intent builder in this class.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.action.CANCEL";

    /**
     *
     *   Extras
     *
     ******************************************************************************************************************/
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys for incoming requests and outgoing broadcasts. Unlike the actions, these do not
     * start with getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     *
     *   Outgoing Broadcasts
     *
     ******************************************************************************************************************/
    
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * These are package-visible so receivers in this package can filter on them.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.broadcast.ERROR";

    /**
     * Every action constant in this class starts with this prefix.
     */
    public static String getActionPrefix () {
        return "com.mivorio.dev540689.app539132.Radio145026.PlaylistManager.";
    }
}
