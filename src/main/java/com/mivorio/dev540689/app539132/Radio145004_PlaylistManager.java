/*
 * Loads a playlist from a file, builds an expanded playlist from string-array resources, and saves
 * playlists back to files, reporting each outcome with a local broadcast. Intents are handled one
 * at a time on the IntentService worker thread, while onStartCommand runs on the main thread and
 * can cancel the current loader or expander through the volatile fields. Every status change is
 * kept in a field and also written to SharedPreferences, so other components can read it through
 * the static helpers. The last loaded or expanded playlist is held in a static field: EXPAND and
 * SAVE both read it, so a successful LOAD or a call to setCurrentPlaylist must come first.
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

public class Radio145004_PlaylistManager extends IntentService {
    /**
     * Holds the value from the most recent setStatus call; volatile because the main thread reads
     * it in onDestroy while the worker thread writes it.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    /**
     * Replaced by each load or save, and volatile so a CANCEL handled on the main thread reaches
     * the instance currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the CANCEL action and stays true for the life of this service instance, so later
     * LOAD or EXPAND intents handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with callers; successful LOAD and
     * EXPAND operations and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl) {
        Radio145004_PlaylistManager.currentPlaylist = pl;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio145004_PlaylistManager() {
        super("Radio145004_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is obtained here; every broadcast goes through it and reaches
        // only receivers inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader being used for a save is left alone, so only a load in progress is marked
        // cancelled when the service is destroyed.
        if (status != CacheState.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.CANCEL".equals(action)) {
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
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(CacheState.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                // With no extra the default is 24 hours (1000*60*60*24 = 86,400,000 ms);
                // createLoadIntent passes 0, which turns off the age check.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60L*60L*24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, because CANCEL may have
                    // arrived on the main thread while the file was being read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio145004_PlaylistManager.currentPlaylist = loadedPlaylist;
                                broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries whatever state loadPlaylist left behind,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
                            // nothing was loaded.
                            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(CacheState.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty; nothing is read.
                    setStatus(CacheState.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(CacheState.EXPANDING);

                // EXPAND works on the playlist from an earlier LOAD; if none is present, it fails
                // at once with no playlist id.
                final Playlist plist = Radio145004_PlaylistManager.currentPlaylist;
                if (plist == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = plist.id;

                // These resource ids default to 0, so a caller must supply all four for
                // getStringArray to find the arrays.
                final int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                // Saving requires the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                else {
                    expandedPlaylist = null;
                    if (plist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // arriving on the main thread can call cancel() on it mid-expansion.
                            expander = new Playlist.PlaylistExpander(plist.id, plist.folder);
                            if(expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // Id and folder go to the constructor; the rest of the playlist
                                // metadata is copied across so the expanded playlist keeps it.
                                expander.description = plist.description;
                                expander.author = plist.author;
                                expander.imageUrl = plist.imageUrl;
                                expander.genre = plist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is reported as cancelled
                // even if build still returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(CacheState.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio145004_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(CacheState.SAVING);

                // SAVE writes whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist plist = Radio145004_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                savePlaylist(plist, filename);
            }
            else if ("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough, and sets the status in every
     * other case. With maxAgeMillis at 86,400,000 and a file changed 25 hours ago, age is
     * 90,000,000, which is too old, so the status becomes STALE and null is returned. A negative
     * age also counts as STALE, and maxAgeMillis <= 0 accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(CacheState.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(CacheState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The success path returns right after the SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            // The save reuses the loader field, so the SAVING check in onDestroy and the CANCEL
            // handling both apply to this instance.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(CacheState.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(CacheState newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus called from other components sees the new
        // value as soon as this returns.
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String key, CacheState value) {
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no CacheState constant.
     */
    static CacheState readStatus(ContextWrapper cw) {
        CacheState status = CacheState.UNKNOWN;
        final SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            final String statusName = settings.getString("STATUS", CacheState.UNKNOWN.name());
            status = CacheState.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, which outlives the service instance, rather than
     * the in-memory field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == CacheState.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        CacheState status = readStatus(cw);
        return (status == CacheState.LOADING || status == CacheState.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        CacheState status = readStatus(cw);
        return (status == CacheState.SAVING || status == CacheState.EXPANDING);
    }

    /**
     * A max age of 0 turns off the freshness check, so a cached file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.action.LOAD", null, context, Radio145004_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra takes the current field value, so callers set the status first; every call
     * site here does so.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Prefix shared by all action and broadcast names in this class; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145004.PlaylistManager.";
    }
}
