/*
 * Runs playlist work on a background worker (load from a cached file, expand from string-array
 * resources, save to a file) and reports each outcome through local broadcasts. onHandleIntent
 * takes queued intents one at a time and dispatches on the action. The static lastPlaylist carries
 * a result from one request to the next, so expand and save act on whatever an earlier load or
 * expand stored. Every state change goes both to a field and to shared preferences, which other
 * components poll through readStatus and the is... helpers. A cancel intent is acted on in
 * onStartCommand, ahead of the queue, by flagging the current loader or expander.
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

public class Radio145029_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance between requests; set when a load or expand
     * succeeds and read by expand and save.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Assigned on the worker thread by loadPlaylist and savePlaylist and read on the main thread
     * for cancellation, so cancel reaches whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrored into shared preferences by setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    public Radio145029_PlaylistManager() {
        super("Radio145029_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so a save in progress runs on; only a
        // pending or running load is cancelled, by setting its state directly.
        if (status != CacheState.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Cancel is handled here because onHandleIntent runs queued intents one after another,
            // so a cancel there would only run after the work it should stop; the intent still
            // goes to super and reaches onHandleIntent, which ignores it.
            if (A_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // and onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            if (A_LOAD.equals(action))
            {                
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(CacheState.LOADING);

                final String filename = intent.getStringExtra(P_FILENAME);
                // Without the extra the limit is 24 hours; a value of 0 or less turns the age
                // check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(P_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // A null or empty name skips loading and reports ERROR_LOADING; with a null name
                // the error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist came back and loadPlaylist already
                    // passed it to AudioService.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    }
                    else
                    {
                        // The status sent here was set in loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastLoadFailed(filename);
                    }
                }
                else
                {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (A_EXPAND.equals(action))
            {
                setStatus(CacheState.EXPANDING);
                // Read once into a local so every later step uses the same playlist even if
                // lastPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = lastPlaylist;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null)
                {
                    sourcePlaylistId = sourcePlaylist.id;

                    // The four array ids arrive as int extras defaulting to 0, and the arrays are
                    // passed to expand in this same order.
                    final int fileResId = intent.getIntExtra(P_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(P_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(P_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(P_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(P_FILENAME);
                    // A null fileName passes the emptiness test, so save depends only on the flag;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING with
                    // broadcastError(null, null).
                    final boolean save = (!"".equals(fileName) && intent.getBooleanExtra(P_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist expandedPlaylist = null;
                    
                    // A cancel that arrived before expansion starts ends the request here.
                    if (cancelled)
                    {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);                    
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources r = getResources();
                        
                        if (r != null)
                        {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (playlistExpander != null)
                            {
                                String[] files = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descriptions = r.getStringArray(descrResId);
                                String[] trackTypes = r.getStringArray(trackTypeResId);

                                // The expanded playlist inherits these four metadata fields from
                                // the source playlist.
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.genre = sourcePlaylist.genre;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked before the result, so an expansion cancelled part way is reported as
                    // an error even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId); 
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(CacheState.EXPANDED);
                    
                        // AudioService gets the expanded playlist. The broadcast below then makes it
                        // lastPlaylist too.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);
                        
                        // Saving comes after the expanded broadcast; savePlaylist moves status to
                        // SAVING and then SAVED or ERROR_SAVING, so the stored status ends up
                        // being the save result, not EXPANDED.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or expanded yet, so the error carries neither a
                    // filename nor an id.
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (A_SAVE.equals(action))
            {
                setStatus(CacheState.SAVING);
                
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String fileName = intent.getStringExtra(P_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (A_CANCEL.equals(action))
            {
                // Do nothing.
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loaded and is fresh enough; otherwise returns null
     * with status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail
     * leaves status at LOADING, and the caller's cancellation check reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
    
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not add to the
                // measured age.
                final long nowMilliSecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long ageInMilliSecs = nowMilliSecs - playlistLoader.lastModified;

                    // Example: maxAge 86,400,000 and a file modified two hours ago give an age of
                    // 7,200,000, which is within the limit, so the file is fresh. A negative age
                    // (lastModified after now) counts as stale unless maxAge is 0 or less.
                    if (maxAge <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAge))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        
                        setStatus(CacheState.FRESH);
                        
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(CacheState.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(CacheState.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(CacheState.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader that replaces the field, so while status is SAVING
     * onDestroy sees this loader and leaves it running. It reports success with B_PLAYLIST_SAVED
     * and failure through B_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean saved = false;
        
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(CacheState.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);            
        
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, fileName);
                    setStatus(CacheState.SAVED);
                    broadcastSaved(fileName);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        if (!saved)
        {
            // Reached both for invalid arguments and when save threw IOException.
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        
    }

    /**
     * Keeping the status in preferences as well as the field lets it outlive this instance and
     * lets other components read it through readStatus.
     */
    private void setStatus(CacheState status)
    {
        this.status = status;        
        saveStatusPref(STATUS, status);
    }
    
    private void saveStatusPref(String pref, CacheState status)
    {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString(pref, status.name());
                // commit writes synchronously, so a reader sees the new status as soon as
                // setStatus returns.
                e.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever written. The stored string comes only from
     * CacheState.name(), so valueOf maps it back to a constant.
     */
    static CacheState readStatus(ContextWrapper contextWrapper)
    {
        CacheState cacheState = CacheState.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(STATUS))
            {
                cacheState = CacheState.valueOf(sp.getString(STATUS, CacheState.UNKNOWN.name()));
            }
        }
        
        return cacheState;
    }
    
    /**
     * These helpers read the stored status on each call, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final CacheState cacheState = readStatus(contextWrapper);
        return cacheState == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final CacheState cacheState = readStatus(contextWrapper);
        return cacheState == CacheState.LOADING || cacheState == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final CacheState cacheState = readStatus(contextWrapper);
        return cacheState == CacheState.SAVING || cacheState == CacheState.EXPANDING;
    }

    /**
     * Actions and broadcasts use ACTION_PREFIX; the extra keys share a different fixed prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.";
    private static final String STATUS = "STATUS";
    public static final String A_LOAD = ACTION_PREFIX+"action.LOAD";    
    public static final String E_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";    
    public static final String P_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    public static final String P_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String P_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String P_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String P_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    
    private static final String P_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    private static final String P_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String A_EXPAND = ACTION_PREFIX+"action.EXPAND";    
    public static final String A_SAVE = ACTION_PREFIX+"action.SAVE";    
    public static final String A_CANCEL = ACTION_PREFIX+"action.CANCEL";    
    public static final String E_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
    /**
     * 1440 minutes times 60,000 ms gives 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1440*60000L;  // 24 hours.
    public static final String B_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";    
    public static final String B_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";    
    public static final String B_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";    
    public static final String B_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";    
    public static final String B_ERROR = ACTION_PREFIX+"broadcast.ERROR";    

    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * A max age of 0 turns off the staleness check, so any cached file that loads is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(A_LOAD, 
                null,
                context,
                Radio145029_PlaylistManager.class);
        intent.putExtra(P_FILENAME, filename);
        intent.putExtra(P_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * lastPlaylist is set before the broadcast is sent, so receivers that call getLastPlaylist get
     * this playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(B_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    
            lastPlaylist = playlist;
            
            broadcast.putExtra(P_FILENAME, filename);
            broadcast.putExtra(E_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND from ERROR_LOADING.
     */
    private void broadcastLoadFailed(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(B_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(E_STATUS, status.name());
        broadcast.putExtra(P_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(B_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    
            lastPlaylist = playlist;
            
            broadcast.putExtra(E_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(B_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(P_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when given,
     * so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String sourcePlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(B_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(E_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(P_FILENAME, filename);
        }
        if (sourcePlaylistId != null)
        {
            broadcast.putExtra(E_PLAYLIST_ID, sourcePlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

}
