/*
 * An IntentService that loads a playlist from a file, builds ("expands") the current playlist from
 * string-array resources, and saves it, reporting each outcome as a local broadcast.
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time on the worker thread. onStartCommand
 * sees CANCEL on the main thread and marks the loader and expander so running work can notice. The
 * static current playlist is shared by all calls: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it. Each status change is also written to SharedPreferences, so readStatus and its helpers
 * can report progress from any context.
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

public class Radio145020_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    /**
     * Holds the loader of the most recent load or save, replaced by each one; the main thread
     * reads it to cancel that work.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Holds the expander of the most recent EXPAND; it stays set afterwards, so its cancelled
     * state is still checked by later LOADs.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Only a CANCEL intent sets this, and nothing in this class clears it. Once set, later LOAD
     * results in this instance report CANCELLED_LOADING and EXPAND returns at once.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; set through setCurrentPlaylist or by a
     * successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    public Radio145020_PlaylistManager() {
        super("Radio145020_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio145020_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio145020_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked CANCELLED when the service ends, except while
        // the status is SAVING, in which case it is left alone.
        if (status != CacheState.SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because IntentService queues intents and handles them one by
        // one; handled only in onHandleIntent, a CANCEL queued behind a running LOAD would arrive
        // after it had finished.
        if (intent != null && "com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null)
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        // The super call still queues every intent, CANCEL included; a queued CANCEL reaches the
        // empty branch at the end of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(CacheState.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms (24 h); createLoadIntent sends 0,
                // which turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day in milliseconds
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when a playlist was read: the flag, a cancelled
                    // loader, or an expander cancelled during an earlier EXPAND all give an ERROR
                    // broadcast with CANCELLED_LOADING.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING with no
                    // FILENAME extra.
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(CacheState.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left; with no playlist it
                // reports ERROR_EXPANDING with neither filename nor id.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander takes the id and folder from the source; title, track
                            // types, description and artwork are copied from it next, then the
                            // four resource arrays are expanded and built.
                            playlistBuilder = new Playlist.PlaylistExpander(playlistId, source.folder);
                            if (playlistBuilder != null) {
                                String filePaths[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);
                                playlistBuilder.title = source.title;
                                playlistBuilder.trackTypes = source.trackTypes;
                                playlistBuilder.description = source.description;
                                playlistBuilder.artwork = source.artwork;
                                playlist = playlistBuilder.expand(filePaths, titles, descriptions, trackTypes).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                    // An expander cancelled from the main thread during expand reports
                    // CANCELLED_EXPANDING, even if build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order on success: status EXPANDED, AudioService notified, shared
                        // playlist replaced and broadcast, then the optional save, which moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(CacheState.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(CacheState.SAVING);
                // Saves the shared playlist; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and the file is fresh
     * enough, and sets FRESH; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves LOADING when cancelled. With maxAge 86400000 and a file changed 172800000 ms ago, age
     * > maxAge gives STALE; a negative age (changed in the future) is also stale; a maxAge of 0
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStorage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStorage != null) {
            try {
                // The time is taken before loading, so the time the load takes is not counted in
                // the file's age.
                final long currentTime = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = currentTime - playlistStorage.lastModified;
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
                        setStatus(CacheState.STALE);
                    else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(CacheState.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success this broadcasts SAVED and returns early; invalid input or an IOException falls
     * through to ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            // The new loader wrapping the playlist replaces playlistStorage, so a CANCEL arriving
            // during the save targets this loader.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
                return;
            try {
                playlistStorage.save(this, filename);
                setStatus(CacheState.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored copy in step; callers outside the service see only
     * the stored one.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, CacheState status) {
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored text is not a CacheState name.
     */
    static CacheState readStatus(ContextWrapper context) {
        CacheState returnStatus = CacheState.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            returnStatus = CacheState.valueOf(settings.getString("STATUS", CacheState.UNKNOWN.name()));
        return returnStatus;
    }
    static boolean isExpanding(ContextWrapper context) {
        final CacheState status = readStatus(context);
        return (status == CacheState.EXPANDING);
    }
    /**
     * Reads the stored status, so it reflects the last state the service wrote, not whether the
     * service is still running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final CacheState status = readStatus(context);
        return (status == CacheState.LOADING || status == CacheState.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final CacheState status = readStatus(context);
        return (status == CacheState.SAVING || status == CacheState.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check, so a stored file of any age loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.LOAD", null, context, Radio145020_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        long noCacheTime = 0L;
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", noCacheTime);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status name; the filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Prefix shared by the actions and broadcasts of this service. */
    public static String getActionPrefix() {
        // Actions and broadcasts start with this; the extras use a different prefix without
        // "Radio145020".
        return "com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.";
    }
}
