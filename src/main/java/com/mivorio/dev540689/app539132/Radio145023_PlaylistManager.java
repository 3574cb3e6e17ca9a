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
 * Loads, expands and saves playlists in the background.
 */
public class Radio145023_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix() exposes. Extras use
     * EXTRA_PREFIX instead.
     */
    private static final String PLAYLIST_ACTION_PREFIX =  "com.mivorio.dev540689.app539132.Radio145023.PlaylistManager.";
    private static final String EXTRA_PREFIX =  "com.mivorio.dev540689.app539132.PlaylistManager.";
    private static final String PREFS_NAME =  "com.mivorio.dev540689.app539132.Radio145023.PlaylistManager";

    private static final String ACTION_LOAD =  PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =  PLAYLIST_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =  PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =  PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    private static final String STATUS_KEY = "STATUS";

    private static final String BROADCAST_LOADED =   PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =   PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =    PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =    PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =    PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS =  EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME =  EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN for each instance. readStatus may still return a value stored by an
     * earlier instance.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives the service instance and is shared by loads, expansions and saves.
     */
    private static Playlist lastPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    public Radio145023_PlaylistManager() {
        super("Radio145023_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is left running so a save in progress is not
        // cut short. Loads and expansions are cancelled.
        if (status != CacheState.SAVING &&
                 loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here because onStartCommand runs on the calling thread as soon as
            // the intent arrives. onHandleIntent takes queued requests one at a time, so there a
            // cancel would wait until the current load or expansion finished.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never cleared in this instance, so any later expansion handled by
                // the same instance also reports CANCELLED_EXPANDING.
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

        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(CacheState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;

                if ("".equals(filename) || filename == null) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMSecs);
                    // Any cancellation, from the flag, the loader or the expander, wins over a
                    // result, so a playlist read before the cancel is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast goes out, so receivers can
                            // read it through getLastPlaylist().
                            lastPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // The status extra carries whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);

                // Expansion works from the playlist stored by the last load or expansion. With
                // none stored it fails with ERROR_EXPANDING and no ids.
                final Playlist oldPlaylist = lastPlaylist;
                Playlist expandedPlaylist = null;

                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // An id left at 0 is not a valid resource, so getStringArray throws for it.
                    // Callers must pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata that does not come from the resource arrays is copied
                                // from the loaded playlist.
                                expander.baseUrl = oldPlaylist.baseUrl;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.artist = oldPlaylist.artist;

                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(CacheState.EXPANDED);

                        // AudioService gets the expanded playlist, before lastPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is replaced before the save, so a later SAVE also writes the
                            // expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        if (saveAfterExpanding) {
                            // A failed save sends its own ERROR broadcast after EXPANDED has
                            // already been sent.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(CacheState.SAVING);

                // This saves whatever lastPlaylist holds. With nothing loaded or expanded it ends
                // in ERROR_SAVING.
                savePlaylist(lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                //  Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Saves the playlist in the background within an IntentService.
     *
     * @param playlist The playlist object to save
     * @param objectName the name of the object in which to save the playlist (e.g. a filename)
     */
    private void savePlaylist(Playlist playlist, String objectName) {
        // A null playlist or a null or empty name falls through to ERROR_SAVING, and so does an
        // IOException.
        if (playlist != null && objectName != null && !"".equals(objectName)) {
            setStatus(CacheState.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, objectName);
                setStatus(CacheState.SAVED);
                broadcastSaved(objectName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(CacheState.ERROR_SAVING);
        broadcastError(objectName, null);
    }

    /**
     * Populates the shared volatile instance variable that keeps track of the status.
     *
     * @param newStatus the new status
     */
    private void setStatus(CacheState newStatus) {
        // The field serves this instance. The stored copy lets readStatus answer from other
        // components, even after the service is gone.
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }

    /**
     * Saves the status so the caller can read it later.
     *
     * @param key the preference key
     * @param newStatus the status to store
     */
    private void storeStatus(String key, CacheState newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() blocks until written. It is only reached from onHandleIntent, so it
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Read the preferences where the status was stored.
     *
     * @return the most recently stored CacheState object.
     */
    static CacheState readStatus(ContextWrapper context) {
        final String key = STATUS_KEY;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored yet the result is UNKNOWN.
        CacheState result = CacheState.UNKNOWN;

        if (sharedPrefs != null && sharedPrefs.contains(key)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // CacheState constant.
            result = CacheState.valueOf(
                    sharedPrefs.getString(key, CacheState.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Checks to see if the PlaylistManager is currently in the EXPANDING state, so the calling
     * activity can take action accordingly.
     *
     * @return true if the last status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, so if the process dies mid-expansion it keeps reporting
        // EXPANDING until the next status change.
        return (readStatus(context) == CacheState.EXPANDING);
    }

    /**
     * Checks to see if the PlaylistManager is currently in the LOADING or EXPANDING state, so the
     * calling activity can take action accordingly.
     *
     * @param context
     * @return true if the last status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);

        return (status == CacheState.LOADING ||
                status == CacheState.EXPANDING);
    }

    /**
     * Checks to see if the PlaylistManager is currently in the SAVING or EXPANDING state, so the
     * calling activity can take action accordingly.
     *
     * @param context
     * @return true if the last status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);

        return (status == CacheState.SAVING ||
                status == CacheState.EXPANDING);
    }

    /**
     * Loads a previously saved playlist, unless it is older than maxAgeMSecs.
     *
     * @param filename Where the playlist was previously saved.
     * @return A Playlist object if the playlist was successfully loaded, else null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading so the time the load itself takes does not add
                // to the age.
                long beforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; only a failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                } else {
                    // Example: a file saved 2 hours ago has an age of 7,200,000 ms, which is under
                    // the one-day default of 86,400,000, so it is FRESH. A negative age (modified
                    // time later than now) counts as stale, and a maxAgeMSecs of 0 or less turns
                    // the check off.
                    long playlistAge = beforeLoading - loader.lastModified;

                    if (maxAgeMSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMSecs)) {
                        setStatus(CacheState.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(CacheState.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(CacheState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Creates an Intent for loading a Playlist, for use with startService().
     *
     * The playlist is loaded regardless of its age.
     */
    static Intent createLoadIntent(Context context,
                                          String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio145023_PlaylistManager.class);
        intent.putExtra(Radio145023_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. Leaving the extra out would apply the one-day
        // default instead.
        intent.putExtra(Radio145023_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Broadcasts a signal that the playlist has been saved.
     *
     * @param filename Where the playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error signal carrying the current status.
     *
     * This does NOT do a stopSelf().
     *
     * @param filename The playlist file involved, or null.
     * @param playlistId The playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }
}
