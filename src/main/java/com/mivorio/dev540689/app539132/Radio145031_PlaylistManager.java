/*
 * Runs as a background IntentService that loads, saves and expands cached playlist files,
 * reporting each outcome through local broadcasts. Requests arrive as intents and run one at a
 * time on the IntentService worker thread via onHandleIntent. ACTION_CANCEL is the exception:
 * onStartCommand acts on it at once on the main thread by setting a flag and cancelling the active
 * loader or expander. A loaded or expanded playlist is stored in the static currentPlaylist just
 * before its broadcast, so receivers read it through getCurrentPlaylist. Each status change is
 * also written to private SharedPreferences, which the static is...() helpers read so other
 * components can query progress.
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

/**
 * Manages cache of on-disk playlist files.
 */
public class Radio145031_PlaylistManager extends IntentService
{
    /*
     TOC
     ---
     Static data
     Instance data
     Interface to activity
     Service lifecycle methods
     Entry point for loading, saving, and expanding playlists
     Internal: load, save, expand playlist
     Internal: User Preferences
     Internal: Helpers
     Internal: Broadcast messages
     */

    // <editor-fold defaultstate="collapsed" desc="Static data">
    static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a prefix without the Radio145031 segment, unlike actions and broadcasts, so
     * senders and receivers must use these constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev540689.app539132." + "PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions extend ACTION_PREFIX and are sent with CATEGORY_DEFAULT through
     * LocalBroadcastManager, so only receivers in this process that register for these actions get
     * them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Key under which setStatus persists the CacheState name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance. It is written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read as the source for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the playlist shared between this service and its callers.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Must be set before ACTION_SAVE or ACTION_EXPAND is handled, since both read
        // currentPlaylist when the intent is processed, not when it is built.
        currentPlaylist = playlist;
    }

    // null if not currently loaded
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Instance data">
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Created in onCreate, which IntentService runs before any onHandleIntent, so every broadcast
     * helper can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; playlistStore holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Interface to activity">
    public Radio145031_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio145031_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no expiry, so the
     * cached file is returned whatever its age. The 24-hour default in onHandleIntent applies only
     * to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio145031_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Service lifecycle methods">
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also stores its loader in playlistStore, so the SAVING check leaves a save's
        // loader untouched when the service is destroyed.
        if (status != CacheState.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            cancelLoading();
        }

        if (playlistBuilder != null &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            cancelExpanding();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent is delivered, whereas
        // onHandleIntent waits behind earlier intents, so handling CANCEL here lets it reach a
        // load or expansion that is already running. The intent is still passed to super, so it is
        // also queued and later ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                cancelLoading();
                cancelExpanding();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Entry point for loading, saving, expanding playlists">
    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(CacheState.LOADING);
                final String filename = intent.getStringExtra(Radio145031_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Radio145031_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);    // expiry by default
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // BROADCAST_ERROR.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }
                // Cancellation overrides any result: even a playlist that loaded is dropped and
                // reported as CANCELLED_LOADING, although loadPlaylist may already have passed it
                // to AudioService.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }
                // A null playlist arrives here for NOT_FOUND, STALE or ERROR_LOADING, and the
                // not-loaded broadcast carries that status so receivers can tell the cases apart.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // reports a null playlist or filename as ERROR_SAVING.
                setStatus(CacheState.SAVING);
                final String filename = intent.getStringExtra(Radio145031_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);
                // Each id must name a string array resource, and 0 is what getIntExtra returns
                // when an extra is missing, so callers need to supply all four.
                final int filesArrayId = intent
                        .getIntExtra(Radio145031_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent
                        .getIntExtra(Radio145031_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(
                        Radio145031_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId = intent.getIntExtra(
                        Radio145031_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Radio145031_PlaylistManager.EXTRA_FILENAME);
                // Saving is requested only when the extra is true and the filename is not empty; a
                // null filename passes this test and is then rejected inside savePlaylist as
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Read once into a local so every later step of this request works on the same
                // source even if currentPlaylist is replaced meanwhile.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts skips building and reports
                // CANCELLED_EXPANDING with the source playlist id.
                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastPlaylistError(srcPlaylist.id);
                    return;
                } else {
                    if (srcPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander replaces any earlier one, so cancelExpanding and
                            // onDestroy act on this one from here on.
                            playlistBuilder = new Playlist.PlaylistExpander(srcPlaylist.id,
                                    srcPlaylist.folder);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesArrayId);
                                // Insert original metadata into expanded metadata
                                playlistBuilder.author = srcPlaylist.author;
                                playlistBuilder.description = srcPlaylist.description;
                                playlistBuilder.artist = srcPlaylist.artist;
                                playlistBuilder.imageUrl = srcPlaylist.imageUrl;
                                // The four arrays go to expand in this order; the builder starts
                                // from the source id and folder plus the metadata copied above.
                                expandedPlaylist = playlistBuilder.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // cancelExpanding may have run while expand was working; if so, any built playlist
                // is dropped.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastPlaylistError(srcPlaylist.id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(CacheState.EXPANDED);
                    // Called with the expanded playlist before the broadcast, which replaces
                    // currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving comes after the expanded broadcast, so listeners see EXPANDED before
                    // the status moves on to SAVING and SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastPlaylistError(srcPlaylist.id);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Internal: load, save, expand playlist">
    /**
     * Loads a cached playlist; returns null if it is missing, stale, unreadable
     * or if loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // began, not after the read.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Nothing to return if loading was cancelled or failed
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // A failed read records ERROR_LOADING; a cancelled read is reported by the
                    // caller.
                    if (!playlistStore.isCancelled()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, with maxAge 86,400,000 (one day) and a file last modified
                // 90,000,000 ms earlier, age exceeds maxAge, the status becomes STALE and null is
                // returned. A negative age, meaning a timestamp later than now, also counts as
                // stale, while maxAge of 0 or less disables the check.
                final long age = currentTime - playlistStore.lastModified;
                if (maxAge > 0 &&
                        (age < 0 || age > maxAge)) {
                    setStatus(CacheState.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(CacheState.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save playlist to cache directory.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            // The loader that wraps the playlist becomes playlistStore, which is why onDestroy
            // checks for SAVING before cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(CacheState.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error
                // broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through to error handler
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Internal: User Preferences">
    private void setStatus(CacheState status) {
        // The field feeds the EXTRA_STATUS of broadcasts, and the preference lets static helpers
        // in other components read the same state.
        this.status = status;
        savePref(PREF_STATUS, status);
    }

    private void savePref(String key, CacheState status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning; setStatus is reached only from onHandleIntent,
                // so this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it parses the stored name, which
     * setStatus writes from CacheState.name().
     */
    static CacheState getStatus(ContextWrapper context) {
        CacheState status = CacheState.UNKNOWN;
        final SharedPreferences prefs = context.
                getSharedPreferences("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = CacheState.valueOf(prefs.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
        }
        return status;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Internal: Helpers">
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void cancelLoading() {
        if (playlistStore != null) {
            // Marks the loader cancelled by setting its state field to CANCELLED.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    private void cancelExpanding() {
        if (playlistBuilder != null) {
            playlistBuilder.cancel();
        }
    }

    /**
     * These helpers read the persisted status, not the instance field, so any component with a
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == CacheState.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final CacheState status = getStatus(context);
        return (status == CacheState.LOADING || status == CacheState.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final CacheState status = getStatus(context);
        return (status == CacheState.SAVING || status == CacheState.EXPANDING);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Internal: Broadcast messages">
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist; // shared through getCurrentPlaylist()
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(Radio145031_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the one set during the load, such as NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;     // shared through getCurrentPlaylist()
            intent.putExtra(Radio145031_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename) {
        // Short forms that each fill only one identifying extra.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistError(String id) {
        broadcastError(null, id);
    }

    /**
     * Each error carries the current status name. The filename and id are added only when
     * non-null, so receivers must handle both being absent, as when expand finds no source
     * playlist.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(Radio145031_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    // </editor-fold>
}
