/*
 * Runs playlist cache jobs one at a time on the service's worker thread. LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a full playlist from the shared partial one and
 * four string-array resources, and SAVE writes the shared playlist to a file. Each step records a
 * CacheState both in a volatile field and in private preferences, so the static is* helpers can
 * read it from any context. Results go out as local broadcasts carrying the filename, the playlist
 * id or the status name. CANCEL skips the queue through onStartCommand and flags the running
 * loader or expander.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev540689.app539132.Playlist.PlaylistExpander;
import com.mivorio.dev540689.app539132.Playlist.PlaylistLoader;
import com.mivorio.dev540689.app539132.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio145015_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
    /**
     * The prefix with its trailing dot cut off, giving
     * "com.mivorio.dev540689.app539132.Radio145015.PlaylistManager"; this is the preferences file
     * that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Shared across instances and threads: set by sendLoaded, sendExpanded and setCurrentPlaylist,
     * and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * outside callers see the persisted copy instead.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so once it is true every later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, the load one or the save one, so cancel and onDestroy act
     * on that object.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;


    public Radio145015_PlaylistManager() {
        super("Radio145015_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, loader is the save loader and is left running so teardown does not cancel
        // a save in progress; the expander is cancelled either way.
        if (status != CacheState.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        if (pIntent != null) {
            final String action = pIntent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(pIntent, pFlags, pStartId);
    }


    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(CacheState.LOADING);

                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit is 24 h = 86,400,000 ms; createLoadIntent always
                // sends 0, which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // carries the filename extra only when it was non-null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(CacheState.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // loadPlaylist returns null on a cancel without setting a status, so the cancel is
                // recognised here from the flag or from either worker object, including an
                // expander left by an earlier EXPAND in this instance.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(CacheState.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING, which
                // sendNotLoaded passes on as the status name.
                if (playlist != null) {
                    sendLoaded(playlist, filename);
                } else {
                    sendNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so reassigning currentPlaylist later does not change this run.
                final Playlist partial = currentPlaylist;

                if (partial == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                final String partialID = partial.id;
                // Resource ids default to 0 when absent, so callers must pass all four for
                // getStringArray to resolve them.
                final int filesResID = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so save stays on and savePlaylist then reports
                // ERROR_SAVING; an empty one turns saving off.
                final boolean save = !"".equals(filename) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // a cancel that arrived before expanding ends the request here
                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    sendError(null, partial.id);
                    return;
                } else if (partial != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        expander = new PlaylistExpander(partial.id, partial.folder);

                        if (expander != null) {
                            expander.author = partial.author;
                            expander.imageUrl = partial.imageUrl;
                            expander.album = partial.album;
                            expander.genre = partial.genre;

                            playlist = expander.expand(res.getStringArray(filesResID), res.getStringArray(titlesResID),
                                    res.getStringArray(descriptionsResID), res.getStringArray(trackTypesResID)).build();
                        }
                    }
                }

                // A cancel during expand is checked before the result, so a playlist built despite
                // the cancel is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    sendError(null, partialID);
                    return;
                }

                // AudioService gets the playlist first, then sendExpanded stores it as
                // currentPlaylist and broadcasts, and only then is it saved, so the status goes
                // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(CacheState.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    sendExpanded(playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    sendError(null, partialID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(CacheState.SAVING);
                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds now; a null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }


    /**
     * Returns null when cancelled, failed, stale, not found or on an IO error; a cancel leaves the
     * status untouched for the caller to judge.
     */
    private Playlist loadPlaylist(String pFilename, final long pMaxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before the load, so the age counts from when the request began.
                final long now = System.currentTimeMillis();

                loader.load(this, pFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                    return null;
                }

                // Example with the 24 h default: a lastModified 3,600,000 ms before now gives age
                // 3,600,000 and FRESH; 90,000,000 ms gives STALE, as does a negative age from a
                // timestamp later than now.
                final long age = now - loader.lastModified;

                if (pMaxAgeMillisecs <= 0 || (age >= 0 && age <= pMaxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(CacheState.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(CacheState.STALE);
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
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it replaces
     * loader with one wrapping the playlist, writes it, and ends in SAVED with a broadcast, or in
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        if (pPlaylist == null || pFilename == null || "".equals(pFilename)) {
            setStatus(CacheState.ERROR_SAVING);
            sendError(pFilename, null);
            return;
        }

        // Setting SAVING before loader is replaced keeps onDestroy from cancelling the save
        // loader.
        setStatus(CacheState.SAVING);

        loader = new PlaylistLoader(pPlaylist);
        if (loader != null) {
            try {
                loader.save(this, pFilename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(CacheState.ERROR_SAVING);
                sendError(pFilename, null);
                return;
            }
        }

        setStatus(CacheState.SAVED);
        sendSaved(pFilename);
    }


    /**
     * Every status change is written straight through to preferences with commit, which returns
     * only after storing, so readers in other components see it at once.
     */
    private void setStatus(CacheState pStatus) {
        status = pStatus;
        saveStatus(PREFS_STATUS, status);
    }


    private void saveStatus(String pKey, CacheState pStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences != null ? preferences.edit() : null;

        if (edit != null) {
            edit.putString(pKey, pStatus.name());
            edit.commit();
        }
    }


    /**
     * Reads the persisted status, giving UNKNOWN when the key is absent; saveStatus writes name(),
     * which valueOf maps back to the same constant. The value outlives the service, so after a run
     * it still holds the last state reached.
     */
    static CacheState getStatus(ContextWrapper pContextWrapper) {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences preferences = pContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS)) {
                final String name = preferences.getString(PREFS_STATUS, CacheState.UNKNOWN.name());
                CacheState state = CacheState.valueOf(name);

                status = state;
            }
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper pContextWrapper) {
        return getStatus(pContextWrapper) == CacheState.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper pContextWrapper) {
        CacheState status = getStatus(pContextWrapper);

        return status == CacheState.LOADING
                || status == CacheState.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper pContextWrapper) {
        CacheState status = getStatus(pContextWrapper);

        return status == CacheState.SAVING
                || status == CacheState.EXPANDING;
    }


    /**
     * Builds an explicit LOAD intent with max age 0, which turns off the staleness check so any
     * readable file loads as FRESH.
     */
    static Intent createLoadIntent(Context pContext, String pFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, pContext, Radio145015_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Also makes the loaded playlist the shared currentPlaylist before broadcasting the filename
     * and playlist id; a null playlist sends nothing.
     */
    private void sendLoaded(Playlist pPlaylist, String pFilename) {
        if (pPlaylist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = pPlaylist;

            localIntent.putExtra(EXTRA_FILENAME, pFilename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);

            localBroadcastManager.sendBroadcast(localIntent);
        }
    }


    /**
     * Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void sendNotLoaded(String pFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, pFilename);

        localBroadcastManager.sendBroadcast(localIntent);
    }


    private void sendSaved(String pFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, pFilename);

        localBroadcastManager.sendBroadcast(localIntent);
    }


    private void sendExpanded(Playlist pPlaylist) {
        if (pPlaylist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = pPlaylist;

            localIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);

            localBroadcastManager.sendBroadcast(localIntent);
        }
    }


    /**
     * The status name is always included; the filename and playlist id only when non-null, so an
     * EXPAND failure, for example, carries just the partial id.
     */
    private void sendError(String pFilename, String pPartialID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null) {
            localIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPartialID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, pPartialID);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Static so the constant initialisers above can call it while the class loads.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145015.PlaylistManager.";
    }
}
