/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved playlist file and rejects it
 * when it is older than a maximum age. On success it makes that playlist the process-wide current
 * playlist, held in a static field. An expand builds a new playlist from that current one plus
 * four string-array resources and can then save it; a save writes the current playlist to a file.
 * Every status change goes through setStatus, which keeps it in a volatile field and in shared
 * preferences, so the static getStatus helpers can query progress. A cancel request is acted on in
 * onStartCommand on the main thread by flagging the running loader or expander, and the worker
 * checks those flags once the load or expansion returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio145119_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions use the same prefix as the request actions and are sent through
     * LocalBroadcastManager, so only receivers registered in this app's process get them.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so the current playlist outlives each service instance (an IntentService stops once
     * its queue empties) and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so any load or
     * expansion this instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio145119_PlaylistManager() {
        super("Radio145119_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145119.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still in use while the status is SAVING is left running, so destroying the
        // service does not cancel a save; loads and expansions are cancelled.
        if (status != CacheState.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(CacheState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent this defaults to 24 h = 24*60*60*1000 = 86,400,000 ms.
                // A value of 0 or less turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals overrides a result. A loaded playlist
                    // is dropped, the current playlist is left unchanged and CANCELLED_LOADING is
                    // reported, even though loadPlaylist has already notified AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver that calls getCurrentPlaylist
                                // on this broadcast already sees the new playlist.
                                setCurrentPlaylist(loadedPlaylist);
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadIntent);
                            }
                        } else {
                            // A null result means the file was missing, stale or unreadable.
                            // EXTRA_STATUS says which: NOT_FOUND, STALE or ERROR_LOADING.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);
                // Expansion starts from the static current playlist, so one must already be set;
                // with none, ERROR_EXPANDING is broadcast without a playlist id.
                final Playlist currentPlaylist = Radio145119_PlaylistManager.getCurrentPlaylist();
                final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
                if (currentPlaylist != null) {
                    // Each id is 0 when its extra is missing, and all four must name string-array
                    // resources, because getStringArray throws Resources.NotFoundException for an
                    // id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables the save. A missing filename is null, which
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so a cancel from the main thread can reach it
                            // while expand runs here; the current playlist's base URL, artist,
                            // folder and artwork are copied onto it first.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] filesArray = r.getStringArray(filesResId);
                                final String[] titlesArray = r.getStringArray(titlesResId);
                                final String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = r.getStringArray(trackTypesResId);
                                expander.baseUrl = currentPlaylist.baseUrl;
                                expander.artist = currentPlaylist.artist;
                                expander.folder = currentPlaylist.folder;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel that lands after
                    // expand has returned still reports CANCELLED_EXPANDING and the built playlist
                    // is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(CacheState.EXPANDED);
                        // AudioService is told first, then listeners get the broadcast, and only
                        // then does the optional save run, so a save failure cannot hold back
                        // either notice.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_EXPANDED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at this moment; a null playlist or
                // a null or empty filename ends in ERROR_SAVING.
                setStatus(CacheState.SAVING);
                final Playlist currentPlaylist = Radio145119_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Assigned to the shared field before loading, so a cancel from the main thread can mark
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so time spent reading the file is not counted
                // in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - loader.lastModified;

                    // Example: with maxAgeMillis 86,400,000, a file modified 25 h earlier gives an
                    // ageMillis of 90,000,000, which is over the limit, so the status becomes
                    // STALE and null is returned. A negative age, meaning a timestamp later than
                    // now, is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(CacheState.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(CacheState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null && filename != null && !"".equals(filename))) {
            // Set again because the expand path arrives here with status EXPANDED; SAVING also
            // tells onDestroy to leave this loader running.
            setStatus(CacheState.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(CacheState.SAVED);
                broadcastSaved(filename);
                // Only a completed save returns here. Bad input and an IOException both fall
                // through to ERROR_SAVING and an error broadcast that carries the filename.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(CacheState status) {
        this.status = status;
        // Mirrored into shared preferences so the static getStatus helpers can read progress
        // without a reference to this service.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String subkey, CacheState status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sp != null && (editor = sp.edit()) != null) {
            editor.putString(subkey, status.name());
            // commit writes synchronously, so the stored status is already current when any
            // broadcast after a setStatus call goes out.
            editor.commit();
        }
    }

    static CacheState getStatus(ContextWrapper contextWrapper) {
        // If no STATUS key has been stored yet, UNKNOWN is returned.
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145119.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = CacheState.valueOf(sp.getString("STATUS", CacheState.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == CacheState.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        CacheState status = getStatus(contextWrapper);
        // An expansion also counts as loading here.
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        CacheState status = getStatus(contextWrapper);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    /**
     * Creates an intent to load a saved playlist in the background, without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Radio145119_PlaylistManager.ACTION_LOAD, null, context, Radio145119_PlaylistManager.class);
        i.putExtra(Radio145119_PlaylistManager.EXTRA_FILENAME, filename);
        // Passing 0 makes the maxAgeMillis > 0 guard in loadPlaylist false, so the file's age is
        // never checked.
        i.putExtra(Radio145119_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at send time tells receivers which failure or cancellation happened; the
        // filename and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
