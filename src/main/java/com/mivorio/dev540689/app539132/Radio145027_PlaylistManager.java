/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a full playlist from the shared playlist plus four string-array
 * resources and can save it afterwards, and SAVE writes the shared playlist to a file. Status
 * changes go both to a volatile field and to SharedPreferences, so other components can poll them
 * through the static is... helpers. Results go out as local broadcasts carrying the filename,
 * playlist id or status. CANCEL is handled on the main thread in onStartCommand, so it can stop
 * work already running on the worker thread.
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

/*
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 */
public class Radio145027_PlaylistManager extends IntentService
{
    /**
     * Name of the private SharedPreferences file where the current status is kept under the key
     * "STATUS"; storeStatus and readStatus must use the same name.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev540689.app539132.Radio145027.PlaylistManager";
    private static String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.";

    /**
     * Request actions, queued to the worker thread and dispatched in onHandleIntent; CANCEL is
     * also intercepted earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to receivers; NOT_LOADED and ERROR carry the
     * status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of the string-array resources that EXPAND passes to the expander; each is read with a
     * default of 0, so an EXPAND request has to supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    // Last loaded or expanded playlist, shared with the rest of the app
    private static Playlist sharedPlaylist;
    /**
     * SAVE and EXPAND read sharedPlaylist as their input, and the loaded and expanded broadcasts
     * replace it before they are sent.
     */
    static void setPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
    static Playlist getPlaylist() { return sharedPlaylist; }

    private LocalBroadcastManager broadcastManager;

    // status data, may be used to monitor progress of the IntentService's tasks
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL request and checked by LOAD and EXPAND on the worker
     * thread; nothing clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last passed to setStatus; onDestroy reads it to tell a save in progress from
     * a load.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    public Radio145027_PlaylistManager() {
        super("Radio145027_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcast helpers use this manager; onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // stop a running load unless the playlist is being saved
        if (status != CacheState.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL can mark the current
        // loader and expander as cancelled while onHandleIntent is still working with them on the
        // worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // global flag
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

        // The cancel intent is still queued through the superclass; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(CacheState.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 h); createLoadIntent passes 0, which loadPlaylist
                // treats as no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours

                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries the filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // loadPlaylist leaves the status at LOADING after a cancel, so the cancelled
                // status and the error broadcast are set here, and any playlist it returned is
                // dropped.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Reached after STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries that
                    // status so receivers can tell them apart.
                    broadcastNotLoaded(filename);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(CacheState.EXPANDING);

                // The static field is read once, so a concurrent setPlaylist cannot swap the input
                // halfway through; without a loaded playlist EXPAND fails with ERROR_EXPANDING.
                Playlist staticPlaylist = sharedPlaylist;
                if (staticPlaylist == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                String playlistId = staticPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, while a null filename with the flag set
                // still reaches savePlaylist and ends in ERROR_SAVING there.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, staticPlaylist.id);
                    return;
                } else if (staticPlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so that onStartCommand and
                        // onDestroy can cancel it mid-run; the local copy below keeps this run on
                        // the same instance even if the field is replaced.
                        expander = new Playlist.PlaylistExpander(staticPlaylist.id, staticPlaylist.folder);
                        if (expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.artist = staticPlaylist.artist;
                            currentExpander.artwork = staticPlaylist.artwork;
                            currentExpander.album = staticPlaylist.album;
                            currentExpander.genre = staticPlaylist.genre;
                            // Artist, artwork, album and genre are copied from the source playlist
                            // before expand() receives the four resource arrays; build() then
                            // produces the new playlist.
                            playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Whatever the expansion produced after a cancel is discarded here rather than
                // broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(CacheState.EXPANDED);

                    // AudioService gets the expanded playlist; the broadcast below then makes it
                    // the shared one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    // Saving runs after the expanded broadcast, so receivers hear of the new
                    // playlist before the SAVED or error broadcast that follows.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(CacheState.SAVING);
                // SAVE writes whatever sharedPlaylist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the loader field, so the main thread can
     * cancel it, and returns the playlist only when the read succeeded and the file is new enough;
     * otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try
            {
                // Taken before the read, so the time spent loading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // These return null; a failed read sets ERROR_LOADING, a cancel leaves the status to
                // the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                    return null;
                }

                // a non-positive max age accepts playlists of any age
                long age = now - loader.lastModified;
                // With the 24 h default, a file last modified 25 h ago gives age 90,000,000 >
                // 86,400,000 and is STALE; a modification time in the future gives a negative age
                // and is STALE too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(CacheState.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(CacheState.FRESH);

                // Only a fresh playlist reaches AudioService here; sharedPlaylist is set later, by
                // broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException ex) {
                // FileNotFoundException has to be caught before its superclass IOException; a
                // missing file is reported as NOT_FOUND rather than as a read error.
                setStatus(CacheState.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, which replaces the loader field,
     * and that is why onDestroy leaves the loader alone while the status is SAVING. Success sets
     * SAVED and broadcasts it; an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(CacheState.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(CacheState.SAVED);
            broadcastSaved(filename);
            return;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is also persisted, so readStatus can report it to components that hold
     * no reference to this service.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String filename, CacheState status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The parameter serves as the preference key, and setStatus always passes
                // "STATUS", the key readStatus looks up; commit() writes synchronously, so a
                // readStatus right afterwards sees the new value.
                editor.putString(filename, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; the stored text is turned back into an enum
     * with valueOf, so it must be a CacheState name. The value persists, so it reports the last
     * status written even after the service has stopped.
     */
    static CacheState readStatus(ContextWrapper context) {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers test the persisted status, not the status field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return (status == CacheState.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return (status == CacheState.LOADING || status == CacheState.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return (status == CacheState.SAVING || status == CacheState.EXPANDING) ? true : false;
    }


//region Intent creation

    /**
     * Creates an intent that makes this service load the given playlist file regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start this service, and the 0L max age reaches
        // loadPlaylist, whose age check only applies to a positive limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio145027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

//endregion

//region Broadcasts

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so a receiver calling getPlaylist()
            // gets the loaded one.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent for invalid requests, cancellations, failed expansions and failed saves; EXTRA_STATUS
     * tells them apart, and the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

//endregion

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
