/*
 * Runs playlist cache work as an IntentService: LOAD, EXPAND and SAVE intents are queued and
 * handled one at a time on the worker thread in onHandleIntent, while CANCEL is caught in
 * onStartCommand on the main thread so it can interrupt work already running. A LOAD reads a cache
 * file and keeps it only if it is fresh enough. EXPAND and SAVE work on the static
 * currentPlaylist, so a LOAD or setCurrentPlaylist must come first. Every step records a
 * CacheState both in memory and in SharedPreferences, so other components can query it through the
 * static status helpers, and each outcome is reported as a local broadcast whose action starts
 * with getActionPrefix().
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

// manages playlist cache file - loading, expanding, saving and checking freshness

public class Radio145021_PlaylistManager extends IntentService {

    /**
     * Created in onCreate and used by every broadcast helper, so it is set before any intent is
     * handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. A load and a save each replace it, so cancelling always targets the latest
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an EXPAND finishes, so a later LOAD also checks whether this old expander was
     * cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    // last loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status that setStatus also writes to preferences. broadcastError and
     * the not-loaded broadcast read it for their STATUS extra.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio145021_PlaylistManager() {
        super("Radio145021_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared between LOAD,
     * EXPAND and SAVE.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Action names are built by appending, for example, "action.LOAD" or
     * "broadcast.PLAYLIST_LOADED" to this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145021.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop an unfinished load unless a save is in progress
        if (status != CacheState.SAVING) {
            // The loader is stopped by setting its state field directly instead of calling a
            // method.
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled even while a save is running.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel
        if (intent != null) {
            // CANCEL must be handled here, because intents passed to super are queued and would
            // only reach onHandleIntent after the current job ends.
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still running.
                stopSelf();
            }
        }
        // A CANCEL intent is also queued by super, but the CANCEL branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // check action
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOAD
                setStatus(CacheState.LOADING);
                Playlist result = null;
                final String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when
                // the extra is absent. loadIntent always sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                boolean loaded = false;
                // A null or empty file name is never loaded. It is reported as ERROR_LOADING, with
                // no file name in the broadcast when it is null.
                if ((fileName != null) && !"".equals(fileName)) {
                    result = loadPlaylist(fileName, maxAge);
                    loaded = true;
                } else {
                    // signal invalid fileName
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                // Results are only broadcast if no cancel flag, cancelled loader or cancelled
                // expander is seen. Otherwise a loaded result is dropped and reported as
                // CANCELLED_LOADING.
                if (loaded && !cancelled
                        && ((loader == null) || (!loader.isCancelled()))
                        && ((expander == null) || (!expander.isCancelled()))) {
                    // A null result leaves the status as NOT_FOUND, STALE, ERROR_LOADING, or still
                    // LOADING if the loader was cancelled without failing. The not-loaded
                    // broadcast carries that status name.
                    if (result != null) {
                        // broadcast results
                        if (result != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast is sent, so
                            // receivers can read it at once through getCurrentPlaylist.
                            setCurrentPlaylist(result);
                            loadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // broadcast results - handled by receiver
                        final Intent notloadedIntent = new Intent();
                        notloadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notloadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
                        notloadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notloadedIntent);
                    }
                } else if (loaded) {
                    // cancelled, report an error instead of results
                    setStatus(CacheState.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                // EXPAND
                setStatus(CacheState.EXPANDING);
                // Taken once, so a LOAD finishing later cannot change the source partway through.
                // With no current playlist, EXPAND fails with ERROR_EXPANDING and no ids.
                final Playlist source = currentPlaylist;
                Playlist result = null;
                String sourcePlaylistId = null;
                if (source != null) {
                    sourcePlaylistId = source.id;
                    // The caller must supply all four string-array resource ids, because each one
                    // is read with getStringArray.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the flag to be true and a file name that is not
                    // empty. savePlaylist also rejects a null name.
                    final boolean save = (!"".equals(fileName) && (intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    // expand in memory
                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // create expander using resource data
                                expander = new Playlist.PlaylistExpander(source.id, source.folder);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // copy source properties to expander
                                    expander.description = source.description;
                                    expander.baseUrl = source.baseUrl;
                                    expander.artist = source.artist;
                                    expander.artwork = source.artwork;
                                    // The four arrays are passed together in this order.
                                    result = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during expand is noticed only here, after expand has
                    // returned. It is reported with the source playlist id.
                    if ((expander != null) && expander.isCancelled()) {
                        // cancelled, report an error instead of results
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (result != null) {
                            // EXPANDED is recorded before the broadcast. A save that follows then
                            // moves the status to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(CacheState.EXPANDED);
                            // Update playlist in AudioService
                            AudioService.onPlaylistExpanded(result);
                            // broadcast results
                            if (result != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(result);
                                loadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            // The save runs after the broadcast, so receivers see the expanded
                            // playlist before it is written to disk.
                            if (save) {
                                savePlaylist(result, fileName);
                            }
                        } else {
                            setStatus(CacheState.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // SAVE
                setStatus(CacheState.SAVING);

                // save currentPlaylist to a new file
                final Playlist playlist = currentPlaylist;
                // If currentPlaylist is null or the name is empty, savePlaylist reports
                // ERROR_SAVING.
                final String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is within maxAge. For
     * every other outcome it returns null and leaves the reason in status. Example: with maxAge
     * 86,400,000 and a file written 25 hours ago, age is 90,000,000, which is greater, so the
     * status becomes STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // current time for the age check
                final long systemTime = System.currentTimeMillis();
                // The time is taken before loading, so time spent reading the file does not add to
                // the file's age.
                loader.load(this, filename);
                // When the loader is cancelled but has not failed, the status is left as LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // do not read file (if problems)
                    if (loader.hasFailed()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                } else {
                    // A negative age means the file is dated after systemTime, and this also
                    // counts as stale. When maxAge is 0 or less, any age is accepted.
                    final long age = systemTime - loader.lastModified;
                    // check file is new enough
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // file is too old or dated in future
                        setStatus(CacheState.STALE);
                    } else {
                        // read file
                        result = loader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        // Update playlist in AudioService
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Any path that does not reach a successful save, such as a null playlist, an empty name or an
     * IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null) {
            if ((fileName != null) && !"".equals(fileName)) {
                setStatus(CacheState.SAVING);
                // A new loader wrapping the playlist replaces the field. While the status is
                // SAVING, onDestroy leaves it running.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, fileName);
                        saved = true;
                        setStatus(CacheState.SAVED);
                        broadcastSaved(fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every state change goes through here, so the stored value and the in-memory value never
     * differ after it returns.
     */
    private void setStatus(CacheState newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, CacheState value) {
        // write status to preferences so can be queried later
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // already updated before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The value is read from preferences, so
     * it can be queried without a running service.
     */
    static CacheState getStatus(ContextWrapper context) {
        CacheState result = CacheState.UNKNOWN;
        // load playlist state
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145021.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return ((getStatus(context) == CacheState.EXPANDING));
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final CacheState state = getStatus(context);
        return ((state == CacheState.LOADING) || (state == CacheState.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final CacheState state = getStatus(context);
        return ((state == CacheState.SAVING) || (state == CacheState.EXPANDING));
    }

    private void broadcastSaved(String fileName) {
        // broadcast results - handled by receiver
        final Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The STATUS extra comes from the current status field, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        // broadcast results - handled by receiver
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Intent loadIntent(Context context, String playlistFileName) {
        String actionPrefix = getActionPrefix();
        // This is an explicit intent aimed at this service class, so it is delivered to
        // onHandleIntent as LOAD.
        Intent loadIntent = new Intent(actionPrefix + "action.LOAD", null, context, Radio145021_PlaylistManager.class);
        // filename to use
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", playlistFileName);
        // max age 0 accepts a cache file of any age
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

}
