/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * using a playlist shared through a static reference. A load reads a file through a PlaylistLoader
 * and accepts it only if it is young enough. An expand builds a new playlist from four resource
 * string arrays plus the source playlist's metadata, and can then save it. A save writes the
 * current playlist. Each step records a CacheState in a volatile field and in shared preferences,
 * which the static query helpers read. Results go out as local broadcasts, while CANCEL is acted
 * on in onStartCommand on the main thread so it can reach work already running.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager for loading, saving and expanding playlists.
 * Results are reported through local broadcasts, and the current status is kept in shared preferences.
 */
public class Radio145017_PlaylistManager extends IntentService {
    /**
     * The action prefix has an extra Radio145017 segment that the extra prefix lacks;
     * getActionPrefix exposes only the action prefix.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev540689.app539132.Radio145017.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev540689.app539132.PlaylistManager.";
    // Actions
    private static final String A_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String A_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String A_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String A_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extras
    private static final String E_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    /**
     * This is read as a long. LOAD falls back to one day when the extra is absent, and
     * createLoadIntent puts 0 to turn the staleness check off.
     */
    private static final String E_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids are read only by EXPAND, default to 0 when missing, and go straight to
     * Resources.getStringArray.
     */
    private static final String E_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String E_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String E_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String E_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String E_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Broadcasts
    private static final String BC_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Only the id travels in the broadcasts; receivers get the playlist object itself through
     * getCurrentPlaylist.
     */
    private static final String E_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String BC_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    /**
     * This carries the CacheState name held at the moment the broadcast is built, in NOT_LOADED
     * and ERROR broadcasts.
     */
    private static final String E_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    /**
     * The worker thread writes this through setStatus, and onDestroy reads it on the main thread;
     * volatile makes those writes visible there.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * This is set only by a CANCEL in onStartCommand; a load checks it after loading, and an
     * expand checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * A new loader replaces this for every load and every save, so a cancel always targets the
     * most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The last expander stays here after it finishes, so a later LOAD also treats a cancelled
     * expander as a cancelled load.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    // The current playlist is kept in a static reference.
    private static Playlist currentPlaylist;
    /**
     * LOAD and EXPAND overwrite this with their result before broadcasting, and SAVE writes
     * whatever it holds at that moment.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio145017_PlaylistManager() {
        // The name passed to super names the worker thread that IntentService creates.
        super("Radio145017_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked CANCELLED unless the status is SAVING, so a
        // save in progress is left to finish. A running or pending expander is cancelled
        // regardless of status.
        if (status != CacheState.SAVING
            && playlistStore != null
            && (playlistStore.isLoading()
                || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null
            && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so CANCEL can stop the intent being handled now.
        // CANCEL is still passed to super and queued, but it does nothing when it reaches
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (A_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // Once the service is destroyed, onDestroy repeats these cancellations for any
                // loader or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (A_LOAD.equals(action)) {
            setStatus(CacheState.LOADING);
            final String fileName =
                intent.getStringExtra(E_FILENAME);
            final long maxAge = intent.getLongExtra(E_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty name becomes ERROR_LOADING with BC_ERROR, and no loader is created.
            if (fileName == null || "".equals(fileName)) {
                setStatus(CacheState.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, maxAge);
                // Any of three cancellation sources turns the outcome into CANCELLED_LOADING plus
                // BC_ERROR, even when a fresh playlist was returned.
                if (!cancelled
                    && (playlistStore == null || !playlistStore.isCancelled())
                    && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    // A null result here means loadPlaylist left STALE, NOT_FOUND or
                    // ERROR_LOADING, and the receiver tells which from E_STATUS.
                    if (playlist == null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BC_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(E_STATUS, status.name());
                        bcast.putExtra(E_FILENAME, fileName);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        Intent bc = new Intent();
                        bc.setAction(BC_PLAYLIST_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // The receiver picks the playlist up from the static reference.
                        currentPlaylist = playlist;
                        bc.putExtra(E_FILENAME, fileName);
                        bc.putExtra(E_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
        } else if (A_EXPAND.equals(action)) {
            setStatus(CacheState.EXPANDING);
            Playlist playlist = null;
            // EXPAND works from whatever playlist is current; if there is none, it reports
            // ERROR_EXPANDING with neither a file name nor an id.
            Playlist source = currentPlaylist;
            if (source != null) {
                // The id is kept here so the error broadcasts below still carry it.
                final String playlistId = source.id;
                final int filesResId =
                    intent.getIntExtra(E_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(E_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(E_FILENAME);
                // For example, a null name with the flag true gives true, and savePlaylist then
                // reports ERROR_SAVING; an empty name gives false.
                final boolean saveWhenDone =
                    !"".equals(fileName)
                        && intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived earlier stops the expansion before any builder exists and
                // sends CANCELLED_EXPANDING with the source id.
                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before expand runs, so CANCEL or
                            // onDestroy can reach it mid-build.
                            playlistBuilder =
                                new Playlist.PlaylistExpander(
                                    source.id,
                                    source.folder);
                            if (playlistBuilder != null) {
                                // Build the expanded playlist from the resource string arrays
                                final String[] files =
                                    res.getStringArray(filesResId);
                                final String[] titles =
                                    res.getStringArray(titlesResId);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                // The source's artist, artwork, album and genre are copied onto
                                // the builder so the expanded playlist keeps them.
                                playlistBuilder.artist = source.artist;
                                playlistBuilder.artwork = source.artwork;
                                playlistBuilder.album = source.album;
                                playlistBuilder.genre = source.genre;
                                playlist =
                                    playlistBuilder
                                        .expand(
                                            files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // Cancellation wins over a built result: nothing is published, broadcast or saved,
                // and the status becomes CANCELLED_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(CacheState.EXPANDED);
                    // AudioService is told first, then the expanded playlist replaces the source
                    // as the current one before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent bc = new Intent();
                    bc.setAction(BC_PLAYLIST_EXPANDED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver picks the playlist up from the static reference.
                    currentPlaylist = playlist;
                    bc.putExtra(E_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bc);
                    // The save comes after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveWhenDone) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(CacheState.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (A_SAVE.equals(action)) {
            // Setting SAVING here, before savePlaylist runs, means onDestroy leaves the loader
            // alone for the whole save.
            setStatus(CacheState.SAVING);
            final String fileName = intent.getStringExtra(E_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        } else if (A_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        // This returns a playlist only on the FRESH path; every other outcome returns null and
        // leaves its reason in status.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // If the loader is stopped, nothing is built and the status stays LOADING; if it
                // failed, the status becomes ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.lastModified;
                    // For example, with maxAge 86,400,000 (one day) and lastModified two days
                    // back, age is 172,800,000, so the result is STALE and null. A future
                    // lastModified makes age negative, which is also STALE. A maxAge of 0 skips
                    // the check.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(CacheState.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name goes to ERROR_SAVING plus BC_ERROR without
        // creating a loader.
        if (playlist == null
            || fileName == null || "".equals(fileName)) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(CacheState.SAVING);
            // This replaces the shared loader, so a CANCEL that arrives mid-save sets this
            // loader's state.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(CacheState.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is set first, and broadcastError reads it for E_STATUS, so callers must set the
     * status before broadcasting. commit writes synchronously, so getStatus sees the new state as
     * soon as the broadcast goes out.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    /**
     * This preference file name must match the one in getStatus, or the query helpers will never
     * see these writes.
     */
    private void saveStatus(String key, CacheState state) {
        SharedPreferences prefs =
            getSharedPreferences(
                "com.mivorio.dev540689.app539132.Radio145017.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                editor.commit();
            }
        }
    }

    /**
     * This returns UNKNOWN until the first status is saved. valueOf accepts only CacheState
     * constant names, and saveStatus writes exactly those.
     */
    static CacheState getStatus(ContextWrapper context) {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(
                "com.mivorio.dev540689.app539132.Radio145017.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted value, not the field, so any component with a Context can
     * query them without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        CacheState status = getStatus(context);
        return status == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheState status = getStatus(context);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        CacheState status = getStatus(context);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    /**
     * A max age of 0 turns the staleness check off, so any readable, uncancelled, non-failed file
     * loads as FRESH.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent intent = new Intent(A_LOAD, null, c, Radio145017_PlaylistManager.class);
        intent.putExtra(E_FILENAME, fileName);
        intent.putExtra(E_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent bc = new Intent();
        bc.setAction(BC_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(E_FILENAME, fileName);
        broadcastManager.sendBroadcast(bc);
    }

    /**
     * The file name and id are added only when non-null, so receivers must handle either one being
     * absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(BC_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(E_STATUS, status.name());
        if (fileName != null) {
            bc.putExtra(E_FILENAME, fileName);
        }
        if (playlistId != null) {
            bc.putExtra(E_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
