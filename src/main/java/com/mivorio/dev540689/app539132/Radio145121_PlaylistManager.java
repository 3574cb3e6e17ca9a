/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent's action choosing the branch in onHandleIntent. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved or error. The last playlist that loaded or expanded is kept
 * in a static field that getCurrentPlaylist reads. Each stage writes a CacheState to a volatile
 * field and to private shared preferences, so readStatus and the is... helpers can check progress
 * from any context. A CANCEL intent is handled on the main thread in onStartCommand and marks the
 * active loader and expander cancelled, so the worker reports a cancelled state when it returns.
 * EXPAND works on whatever playlist a prior LOAD or setCurrentPlaylist left current.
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

public class Radio145121_PlaylistManager extends IntentService {


    /**
     * Static, so every instance and every static caller share it. Only a successful LOAD or
     * EXPAND, or setCurrentPlaylist, replaces it; a failed load leaves the previous playlist in
     * place.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; every error broadcast carries its current name.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    public Radio145121_PlaylistManager() {
        super("Radio145121_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled during SAVING, because savePlaylist has replaced it
        // with the loader that is writing the playlist.
        if (status != CacheState.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches work already in progress instead of waiting behind it. The intent is still
            // passed to super and later reaches onHandleIntent, where no branch matches it.
            if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing in this class clears the flag again, so any LOAD or EXPAND still queued
                // in this instance is reported as cancelled.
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file is read, so isLoadingOrExpanding returns true
                // while the read runs.
                setStatus(CacheState.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours. A value of 0 or less turns off the
                // staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load sends an
                    // ERROR broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why there is no playlist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(CacheState.EXPANDING);
                // With no current playlist, this branch skips straight to ERROR_EXPANDING, and the
                // error broadcast carries no filename and no id.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // The four resource ids name string arrays that are passed side by side to the
                    // expander: files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                    // A save needs the flag set and a filename that is not empty. A null filename
                    // still passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist == null) {
                        newPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            newPlaylist = null;
                        } else {
                            // The expander is kept in a field so that a CANCEL or onDestroy on the
                            // main thread can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander == null) {
                                newPlaylist = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // Author, image, description and link are copied so the expanded
                                // playlist keeps the metadata of the one it replaces.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                newPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This chain sends exactly one outcome per EXPAND request: cancelled, error or
                    // expanded.
                    if (status == CacheState.CANCELLED_EXPANDING) {
                        // cancellation was already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist == null) {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(CacheState.EXPANDED);
                        // AudioService gets the expanded playlist before receivers hear of it
                        // through the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(CacheState.SAVING);
                // SAVE writes whatever playlist is current. If there is none, or the filename is
                // null or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading so the read time does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status is left at LOADING; onHandleIntent then sees isCancelled
                // and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed while reading
                    if (loader.hasFailed()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.lastModified;
                    // Example: maxAge 86,400,000 and a file modified 25 h ago give age 90,000,000,
                    // which is STALE. A lastModified later than now gives a negative age, which is
                    // also STALE. With maxAge 0 neither test applies.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(CacheState.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            // The loader field is replaced, and the status is already SAVING, so onDestroy leaves
            // this loader unmarked.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(CacheState.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any path that does not reach saved = true ends here: null or empty input, or an
        // IOException.
        if (!saved) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(CacheState status) {
        this.status = status;
        // The status is always stored under the key "STATUS", the same key readStatus reads.
        putStatusPreference("STATUS", status);
    }

    private void putStatusPreference(String key, CacheState status) {
        // commit writes the preference synchronously, so a readStatus call made after setStatus
        // returns sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static CacheState readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when the status was never stored.
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145121.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        CacheState status = readStatus(wrapper);
        return (status == CacheState.LOADING || status == CacheState.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        CacheState status = readStatus(wrapper);
        return (status == CacheState.SAVING || status == CacheState.EXPANDING);
    }

    /**
     * A maxAge of 0 turns off the staleness check, so a file that loads is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                ctx, Radio145121_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.broadcast.ERROR";

    /**
     * Every action and broadcast name in this class starts with this prefix. The extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145121.PlaylistManager.";
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status is always included so receivers can tell which stage failed. The filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
