/*
 * Loads, expands and saves one playlist as a background IntentService, which handles queued LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread. The playlist it works on is kept in
 * a static field. A LOAD fills that field, and a later EXPAND replaces it with the expanded
 * playlist. Each step records its status both in memory and in SharedPreferences, so other
 * components can query it through the static read helpers. Each step also reports its outcome as a
 * local broadcast. CANCEL is handled on the main thread in onStartCommand, where it raises
 * volatile flags that the worker checks once a load or expand returns.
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

public class Radio145123_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * EXPAND and SAVE read it, and other code can set it through setPlaylist.
     */
    private static Playlist playlist = null;

    /**
     * The action and broadcast constants below call this while the class is initialised, so it
     * must stay a plain static method without instance state.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix without the "Radio145123." part
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by LOAD; a value of 0 or less turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    /**
     * The status is persisted under this file so readStatus can report it to callers that only
     * hold a Context and have no reference to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540689.app539132.Radio145123.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile CacheState status = CacheState.UNKNOWN;

    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio145123_PlaylistManager()
    {
        super("Radio145123_PlaylistManager");
    }

    static void setPlaylist(Playlist pl)
    {
        playlist = pl;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is not marked cancelled, so a save that is under way
     * is left to run; any running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != CacheState.SAVING && playlistLoader != null)
        {
            if (playlistLoader.isLoading() || playlistLoader.isSaving())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent. Passing the intent on to super still
     * queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(CacheState.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename yields an error broadcast without a filename extra, because
                // broadcastError only adds non-null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // at LOADING when the loader was cancelled.
                final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // The cancel check combines the service flag with both workers' own flags, because
                // CANCEL may arrive while the load is running.
                boolean canceled =
                    cancelled ||
                        playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled();
                if (canceled)
                {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (pl != null)
                {
                    if (pl != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a stale or failed
                        // load keeps the previous playlist.
                        playlist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // The id lets receivers match this playlist against later EXPAND
                        // broadcasts.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND works on the playlist left by an earlier LOAD or by setPlaylist, and
                // fails at once when there is none.
                setStatus(CacheState.EXPANDING);
                Playlist pl = playlist;
                if (pl == null)
                {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expanding so error broadcasts can still name the
                // playlist that was being expanded.
                String unexpandedPlaylistId = pl.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // after a successful expand.
                boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                // Checking the flag here skips the expansion entirely when CANCEL has already
                // arrived.
                if (cancelled)
                {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    expandedPlaylist = null;
                    return;
                }
                else
                    expandedPlaylist = expandPlaylist(pl, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                // Only the expander's own flag is consulted after it returns, because
                // expander.cancel() is what onStartCommand and onDestroy use to stop it.
                boolean canceled = playlistExpander != null && playlistExpander.isCancelled();
                if (canceled)
                {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    // The status is set to EXPANDED and AudioService is notified before the
                    // broadcast goes out; a following save then moves the status on to SAVING and
                    // SAVED or ERROR_SAVING.
                    setStatus(CacheState.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveExpanded)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever the static playlist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(CacheState.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A new loader is stored in the field so that onStartCommand and onDestroy can cancel it. The
     * time is taken before reading, so the age counts from the request. For example, with a max
     * age of 86400000 and a file modified 25 hours earlier, the age is 90000000 and the result is
     * STALE with null returned. A negative age, meaning a timestamp later than now, is also
     * treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled())
                    return null;

                if (!playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(CacheState.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else
                    setStatus(CacheState.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                setStatus(CacheState.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns null without resources. Otherwise it builds an expander from the playlist's id and
     * folder, copies over the title, description, artwork and image URL, and expands from four
     * string arrays read from the given resource ids. The expander is kept in the field so it can
     * be cancelled.
     */
    private Playlist expandPlaylist(Playlist unexpandedPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist expandedPlaylist = null;
        if (unexpandedPlaylist == null)
            return expandedPlaylist;

        Resources resources = getResources();
        if (resources == null)
            return expandedPlaylist;

        playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
        if (playlistExpander != null)
        {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            playlistExpander.title = unexpandedPlaylist.title;
            playlistExpander.description = unexpandedPlaylist.description;
            playlistExpander.artwork = unexpandedPlaylist.artwork;
            playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        }
        return expandedPlaylist;
    }

    /**
     * Without a playlist or with an empty filename, it sets ERROR_SAVING and broadcasts an error.
     * Otherwise it wraps the playlist in a loader stored in the field, so onDestroy's SAVING check
     * covers it, and broadcasts PLAYLIST_SAVED on success.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(CacheState.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try
        {
            playlistLoader.save(this, filename);
            setStatus(CacheState.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is stored in the field first, which broadcastError reads, and is then written to
     * preferences for other components.
     */
    private void setStatus(CacheState status)
    {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(String key, CacheState value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(key, value.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Values written by writeStatusPref use
     * name(), which valueOf maps back to the constant.
     */
    static CacheState readStatus(ContextWrapper context)
    {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS))
            return status;
        else
            return CacheState.valueOf(prefs.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
    }

    /**
     * These checks read the persisted status rather than a live service, so they reflect the last
     * step any instance recorded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        CacheState status = readStatus(context);
        return status == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        CacheState status = readStatus(context);
        return status == CacheState.LOADING
                || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        CacheState status = readStatus(context);
        return status == CacheState.SAVING
                || status == CacheState.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio145123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the staleness check, so any cache file that is read without
        // failure is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from this.status, so callers set the status before broadcasting. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (unexpandedPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
