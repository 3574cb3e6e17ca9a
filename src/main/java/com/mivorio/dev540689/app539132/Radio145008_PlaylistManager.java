/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and persists the current CacheState in shared preferences so other components
 * can query it through the static helpers without a running instance. LOAD reads a file and checks
 * its age, EXPAND builds a new playlist from lastPlaylist plus four string-array resources and can
 * save it afterwards, and SAVE writes lastPlaylist. A CANCEL intent is handled in onStartCommand
 * on the main thread and sets flags that the worker checks after each long step. The static
 * lastPlaylist carries a result from one action to the next.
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

public class Radio145008_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns the prefix shared by these actions and the broadcast names, but the
     * extra keys use a different prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file and key under which setStatus stores the CacheState name that readStatus
     * reads back.
     */
    private static final String PLAYLISTMANAGER_SHARED_PREFERENCES = "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Written by the worker thread and read by onDestroy and broadcastError, hence volatile.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * The most recent loader and expander, kept so that a CANCEL intent and onDestroy can reach
     * the job that is running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static, so it outlives a service instance: set after a successful load or expand, then read
     * by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Set by a CANCEL intent on the main thread; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Radio145008_PlaylistManager() {
        super("Radio145008_PlaylistManager");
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
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is cancelled unless the status is SAVING, so a save
        // in progress is left to finish.
        if (status != CacheState.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so CANCEL takes effect at once instead of waiting behind the queued
     * job; the super call still queues the intent, which onHandleIntent ignores because it matches
     * no branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf with no start id stops the service without waiting for the other queued
                // start ids.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so that isLoadingOrExpanding reports true for the whole
                // job.
                setStatus(CacheState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours applies only when the extra is absent; createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                Playlist playlist = null;
                // A null or empty name yields ERROR_LOADING and an error broadcast that carries no
                // filename extra, because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Report a cancellation that happened while loading instead of the result
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancellation replaces any status loadPlaylist set, even FRESH, although
                    // AudioService.onPlaylistLoaded has already run inside loadPlaylist by then.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation leaves STALE, NOT_FOUND or
                        // ERROR_LOADING in status, and the broadcast carries it so receivers can
                        // tell these apart.
                        if (playlist == null) {
                            Intent brIntent = new Intent();
                            brIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            brIntent.putExtra(EXTRA_STATUS, status.name());
                            brIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(brIntent);
                        } else {
                            if (playlist != null) {
                                Intent brIntent = new Intent();
                                brIntent.setAction(ACTION_PLAYLIST_LOADED);
                                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent so a receiver can fetch it
                                // with getLastPlaylist.
                                setLastPlaylist(playlist);
                                brIntent.putExtra(EXTRA_FILENAME, filename);
                                brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(brIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);
                // Read once into source, so the whole expansion uses one playlist even if
                // setLastPlaylist is called meanwhile.
                Playlist source = lastPlaylist;
                if (source != null) {
                    Playlist playlist = null;
                    String sourceId = source.id;
                    // All four ids are required: with the default 0, getStringArray throws
                    // Resources.NotFoundException out of onHandleIntent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the extra set to true,
                    // savePlaylist(playlist, null) runs and ends in ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the work starts so that a cancel or
                            // onDestroy can stop it.
                            playlistBuilder = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander expander = playlistBuilder;
                                // The source's artist, artwork, album and track types are copied
                                // so the expanded playlist keeps them; expand takes the arrays in
                                // files, titles, descriptions, trackTypes order.
                                expander.artist = source.artist;
                                expander.artwork = source.artwork;
                                expander.album = source.album;
                                expander.trackTypes = source.trackTypes;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins even if build returned a playlist, and that result
                    // is dropped: it is neither stored nor broadcast.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(CacheState.EXPANDED);
                        // AudioService hears of the playlist before the broadcast and before the
                        // optional save, which then replaces EXPANDED with SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent brIntent = new Intent();
                            brIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(playlist);
                            brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(brIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // EXPAND needs an earlier successful load, expand or setLastPlaylist;
                    // otherwise it fails with no ids in the broadcast.
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(CacheState.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(lastPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load is not cancelled, has not failed, and the age is
     * within the limit. Example: maxAge 86,400,000 and a file last modified 25 hours before the
     * load give an age of 90,000,000, so the status is STALE and null is returned. A maxAge of 0
     * or below disables the check, and a negative age counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before load so that the time spent loading does not count toward the age.
                long beforeTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancellation the status stays LOADING and null is returned; the caller
                // detects it through isCancelled.
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        long playlistAge = beforeTime - playlistFile.lastModified;
                        if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                            playlist = playlistFile.getPlaylist(this);
                            setStatus(CacheState.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(CacheState.STALE);
                        }
                    } else {
                        setStatus(CacheState.ERROR_LOADING);
                    }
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
     * Writes through a new loader that wraps the playlist, replacing playlistFile so onDestroy
     * sees it. Success returns early after the SAVED broadcast, while a null playlist, a null or
     * empty filename and an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(CacheState.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every state change passes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(CacheState playlistStatus) {
        status = playlistStatus;
        saveStatus(PLAYLIST_STATUS, playlistStatus);
    }

    private void saveStatus(String key, CacheState playlistStatus) {
        final SharedPreferences prefs =
                getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // static readers see the new state as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Readable without a running service instance. valueOf throws if the stored name is not a
     * current constant, so renaming a CacheState constant breaks values already stored.
     */
    static CacheState readStatus(ContextWrapper context) {
        CacheState playlistStatus = CacheState.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Without the key, UNKNOWN is returned; because contains is checked first, the getString
        // default is never used.
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            playlistStatus = CacheState.valueOf(prefs.getString(PLAYLIST_STATUS,
                    CacheState.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These helpers read the persisted status, so they reflect the last state written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final CacheState playlistStatus = readStatus(context);
        return playlistStatus == CacheState.LOADING ||
                playlistStatus == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final CacheState playlistStatus = readStatus(context);
        return playlistStatus == CacheState.SAVING ||
                playlistStatus == CacheState.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio145008_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the age check, so any readable file loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the status first, as each call site here does. Null
     * filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145008.PlaylistManager.";
    }

}
