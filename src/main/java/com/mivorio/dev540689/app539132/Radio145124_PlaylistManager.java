/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a file
 * through a PlaylistLoader and checks how old it is. EXPAND builds a new playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist to a file. Outcomes
 * go out as in-process broadcasts carrying a filename, a playlist id or a status name. The static
 * currentPlaylist is replaced by a successful load or expand or by setCurrentPlaylist, and EXPAND
 * and SAVE read it, so one of those must come first. Every status change is also written to
 * private preferences for the static query helpers, while CANCEL is handled on the main thread in
 * onStartCommand.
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

/**
 * This service will load, save and expand the active playlist.
 */
public class Radio145124_PlaylistManager extends IntentService
{
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; broadcastError also copies its name into each error broadcast.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Latest loader, kept so cancel and onDestroy can mark it cancelled from the main thread;
     * savePlaylist reuses this field for the loader that writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Latest expander; it stays set after its EXPAND finishes, so a cancelled expander also makes
     * a later LOAD report a cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so every later LOAD and EXPAND on
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * The one and only playlist for this app
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaces the shared playlist without changing the status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Radio145124_PlaylistManager()
    {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Radio145124_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is the one writing a file, so it is not marked
        // cancelled; only a pending or running load is.
        if (status != CacheState.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, so a CANCEL acts at once even while
        // the worker is busy with an earlier intent.
        if (intent != null)
        {
            String action = intent.getAction();

            if (CANCEL.equals(action))
            {
                // Only the loader and expander that exist now can be marked; the flag also covers
                // ones created after this point, which onHandleIntent checks against.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // We always want to stop when cancel is called
                stopSelf();
            }
        }

        // Super still queues the CANCEL intent, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD.equals(action))
            {
                String filename = null;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the intent carries no
                // max-age extra.
                long maxAgeMilliseconds = 86400000L;

                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true from the start.
                setStatus(CacheState.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an error broadcast with no filename extra, while an empty
                // one is sent as an empty string.
                if (filename == null || "".equals(filename))
                {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was loaded; currentPlaylist then keeps its old value,
                    // though AudioService has already been given the new one.
                    if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
                    {
                        if (playlist == null)
                        {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // tells receivers why nothing was loaded.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                        else
                        {
                            // The shared playlist is replaced only here, before PLAYLIST_LOADED
                            // goes out with the filename and the new playlist id.
                            currentPlaylist = playlist;
                            if (currentPlaylist != null)
                            {
                                final Intent newIntent = new Intent();
                                newIntent.setAction(PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                localBroadcastManager.sendBroadcast(newIntent);
                            }
                        }
                    }
                    else
                    {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                return;
            }
            else if (EXPAND.equals(action))
            {
                setStatus(CacheState.EXPANDING);
                // Reading the static field once keeps the whole branch on one template even if
                // setCurrentPlaylist runs meanwhile.
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist == null)
                {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String templateId = templatePlaylist.id;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING; only an empty filename or a false
                    // extra skips saving.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel seen before anything is built is reported at once; the status check
                    // after the build sees CANCELLED_EXPANDING and does not report it again.
                    if (cancelled)
                    {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        playlist = null;
                    }
                    else if (templatePlaylist == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            // The expander takes the template's id and folder, then its baseUrl,
                            // artist, artwork and title before expand runs.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.folder);
                            if (expander == null)
                            {
                                playlist = null;
                            }
                            else
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.baseUrl = templatePlaylist.baseUrl;
                                expander.artist = templatePlaylist.artist;
                                expander.artwork = templatePlaylist.artwork;
                                expander.title = templatePlaylist.title;
                                // expand receives the four arrays, and build turns the result into
                                // the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == CacheState.CANCELLED_EXPANDING)
                    {
                        // Already reported when the cancel was seen before expanding.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        // A cancel that arrived while expand was running is caught here, and the
                        // built playlist is dropped without replacing currentPlaylist.
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set before AudioService and the broadcast see the result.
                        setStatus(CacheState.EXPANDED);
                        // AudioService is given the expanded result, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes the shared one, so a following SAVE writes
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                        // savePlaylist then moves the status on to SAVING and finally SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain as the last status.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when the resources or the expander were unavailable or expand
                        // built no playlist.
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                }

                return;
            }
            else if (SAVE.equals(action))
            {
                // SAVING is set before savePlaylist checks its arguments, which may turn it into
                // ERROR_SAVING.
                setStatus(CacheState.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist is at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if (CANCEL.equals(action))
            {
                // The cancel listener will be onstartcommand, so we won't do anything here
                return;
            }
        }
    }


    /**
     * Returns null unless the load succeeds and is fresh enough. A cancelled load that throws
     * nothing leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The start time is taken before the read, so age is measured from when loading
                // began.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Age is how long before the load the file was last modified; for example
                    // startTime 1,000,000 and lastModified 900,000 give 100,000 ms.
                    long age = startTime - loader.lastModified;
                    // A max age of 0 or less turns the check off, which is what createLoadIntent
                    // asks for. With the one-day default, an age of 90,000,000 ms exceeds
                    // 86,400,000 and gives STALE, and a negative age, a file dated after the start
                    // time, also counts as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
                    {
                        setStatus(CacheState.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for a
                        // cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(CacheState.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(CacheState.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // With no playlist, or a null or empty filename, ERROR_SAVING is reported and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(CacheState.SAVING);
            // The loader field now holds this saving loader, which is what onDestroy leaves alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(CacheState.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error steps below, which run only after an
                    // IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                setStatus(CacheState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(CacheState status)
    {
        this.status = status;
        // Each status also goes to preferences so getStatus can read it from any context; commit
        // writes at once on the worker thread.
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, CacheState status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status stored in preferences and falls back to UNKNOWN when the key is
     * absent, so it can report a status written by an earlier service instance.
     */
    static CacheState getStatus(ContextWrapper context)
    {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_KEY_STATUS))
            {
                String statusName = prefs.getString(PREFS_KEY_STATUS, CacheState.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // CacheState constant.
                status = CacheState.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // True only while the stored status is EXPANDING.
        return getStatus(context) == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        CacheState status = getStatus(context);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        CacheState status = getStatus(context);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a readable file loads
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(LOAD,  null, context, Radio145124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Name of the private preferences file that holds the status under PREFS_KEY_STATUS.
     */
    static final String PREFS_NAME = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";
    static final String LOAD = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.LOAD";
    static final String SAVE = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.SAVE";
    static final String CANCEL = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.CANCEL";
    static final String EXPAND = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.action.EXPAND";

    /**
     * These extras go with the broadcasts that receivers outside this class read; the ones below
     * carry the inputs for EXPAND.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.broadcast.ERROR";

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is added to every error; the filename and playlist id are added only when
     * not null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This prefix starts each action and broadcast name, but not the EXTRA_ keys, which lack the
     * Radio145124 segment, nor PREFS_NAME, which has no trailing dot.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev540689.app539132.Radio145124.PlaylistManager.";
    }
}
