/*
 * Performs playlist cache work one request at a time on the IntentService worker thread. LOAD
 * reads a cached playlist file and accepts it only if it is recent enough, EXPAND turns the loaded
 * playlist plus four string-array resources into a full playlist, and SAVE writes the current
 * playlist back to a file. The static current playlist ties these together: LOAD stores it, EXPAND
 * reads and then replaces it, and SAVE writes whatever it holds. Every step records a CacheState
 * both in a field and in SharedPreferences, and reports its outcome by local broadcast.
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
 * As an IntentService, queued intents reach onHandleIntent one after another on a single
 * background thread, and the service stops itself once the queue is empty.
 */
public class Radio145014_PlaylistManager extends IntentService {
    // Intents
    public static String getActionPrefix() {
        // Every action and every broadcast name begins with this prefix, since BROADCAST_PREFIX
        // extends it; extra keys use a different prefix and do not.
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any cached file that loads is
     * treated as FRESH; when the extra is absent the handler uses 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio145014_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.";

    // LOAD - Load playlist from cache
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // EXPAND - Expand the LoadedPlaylist into a fully-functional Playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // SAVE - Save the Expanded playlist to the cache
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // CANCEL - Cancel current process
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev540689.app539132.PlaylistManager.extra.";

    // Cache filename
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Max age of cached playlist (ms)
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    // Resource id for resource array containing filenames of audio files
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    // Resource id for resource array containing titles of audio items
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    // Resource id for resource array containing descriptions of audio items
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    // Resource id for resource array containing track types of audio items
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    // Save the expanded playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    // The id of the expanded playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    // The status of the playlist cache
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";

    // PLAYLIST_LOADED - The playlist has been loaded
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    // PLAYLIST_NOT_LOADED - The playlist has not been loaded
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    // PLAYLIST_EXPANDED - The playlist has been expanded
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    // PLAYLIST_SAVED - The playlist has been saved
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    // ERROR - There was an error during an operation
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, so it is ready for every
     * broadcast; LocalBroadcastManager delivers only to receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Status of current playlist cache
    private volatile CacheState status = CacheState.UNKNOWN;

    // The PlaylistLoader
    private volatile Playlist.PlaylistLoader loader;

    // The PlaylistExpander
    private volatile Playlist.PlaylistExpander expander;

    // The Playlist built by the loader
    private static Playlist currentPlaylist;

    // Cancelled flag
    private volatile boolean cancelled;

    private static final String SERVICE_NAME = "Radio145014_PlaylistManager";

    /**
     * The playlist is held in a static field, so it is shared with any code in the package that
     * calls these accessors, not tied to one service instance; LOAD and EXPAND replace it and SAVE
     * reads it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio145014_PlaylistManager() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed; otherwise a loader still loading or saving is
        // set to CANCELLED.
        if (status != CacheState.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Cancel the playlist loading/saving
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel the playlist expander
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
        // CANCEL takes effect here at once instead of waiting behind the current request; the
        // worker sees the flags it sets after its current step.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the loader if in progress
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the expander if in progress
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id ends the service even with other intents still
                // queued, and onDestroy then cancels any loader or expander still active; the
                // CANCEL intent itself is still queued by the superclass and ignored there.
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
                setStatus(CacheState.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 h, that is 24 × 3600 × 1000 = 86,400,000 ms;
                // createLoadIntent always passes 0, which disables the limit.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);

                    // A cancel from any of three sources (the service flag, the loader or the
                    // expander field) reports CANCELLED_LOADING even if a playlist was returned,
                    // and that playlist is then not stored.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before the broadcast is
                            // sent, so a receiver that calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Couldn't load playlist - need to expand
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading; broadcastError leaves out a null
                    // filename but includes an empty one.
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding reports true for the whole step
                // until a final status replaces it.
                setStatus(CacheState.EXPANDING);

                final Playlist loadedPlaylist = getCurrentPlaylist();
                String loadedPlaylistId;
                // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; without
                // one the step fails at once with ERROR_EXPANDING and no playlist id.
                if (loadedPlaylist != null) {
                	loadedPlaylistId = loadedPlaylist.id;
                	
	                // Missing resource-id extras default to 0, which getStringArray cannot
	                // resolve, so it throws Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
	                        0);
	
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
	                        0);
	
	                final int descsResId = intent.getIntExtra(
	                        EXTRA_DESCRIPTIONS_RES_ID, 0);
	
	                final int trackTypesResId = intent.getIntExtra(
	                        EXTRA_TRACK_TYPES_RES_ID, 0);
	
	                final String filename = intent
	                        .getStringExtra(EXTRA_FILENAME);
	
	                // A null filename passes this test, so saving can still be requested;
	                // savePlaylist then rejects it and reports ERROR_SAVING. Only an empty string,
	                // or a false or absent flag, turns saving off.
	                final boolean saveAfterExpanding = !"".equals(filename)
	                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
	                                false);
	
	                final Playlist playlist;
	                // The flag is read once so the same value decides both whether to expand and,
	                // below, whether cancellation was already reported.
	                final boolean cancelledBeforeExpanding = cancelled;
	                if (cancelledBeforeExpanding) {
	                	playlist = null;
	                    setStatus(CacheState.CANCELLED_EXPANDING);
	                    broadcastError(null, loadedPlaylist.id);
	                } else if (loadedPlaylist != null) {
	                    final Resources resources = getResources();
	                    if (resources != null) {
                            // A new expander replaces the field so CANCEL and onDestroy can reach
                            // it while expand runs; it takes the loaded playlist's id, folder,
                            // base URL, title, artist and artwork before the four arrays are
                            // expanded and built.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descs = resources
                                        .getStringArray(descsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                expander.baseUrl = loadedPlaylist.baseUrl;
                                expander.title = loadedPlaylist.title;
                                expander.artist = loadedPlaylist.artist;
                                expander.artwork = loadedPlaylist.artwork;
                                playlist = expander.expand(files, titles,
                                        descs, trackTypes).build();
	                        } else {
	                            playlist = null;
	                        }
	                    } else {
                            playlist = null;
                        }
	                } else {
                        playlist = null;
                    }

                    // Order matters here: an expander cancelled during expand wins over a returned
                    // playlist, and a null playlist with no cancellation counts as
                    // ERROR_EXPANDING.
                    if (cancelledBeforeExpanding) {
                        // Cancellation was already reported before expanding
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before AudioService is handed the playlist and before
                        // the broadcast, so anything reading the status at that point sees the
                        // finished state.
                        setStatus(CacheState.EXPANDED);

                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one as the current
                            // playlist, so a later SAVE writes the expanded form.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same worker thread after the broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
	                        savePlaylist(playlist, filename);
	                    }
	                } else {
	                    setStatus(CacheState.ERROR_EXPANDING);
	                    broadcastError(null, loadedPlaylistId);
	                }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Nothing is checked here; a null current playlist or a null or empty filename
                // ends as ERROR_SAVING inside savePlaylist.
                setStatus(CacheState.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        // Create the PlaylistLoader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from after the file is read.
                final long now = System.currentTimeMillis();
                // Load the playlist
                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING and returns null; a loader error
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                } else {
                    // Work out the age
                    long age = now - loader.lastModified;
                    // A file timestamp in the future (negative age) also counts as stale. With the
                    // 24 h default, a file modified 30 h ago gives age 108,000,000 ms, above
                    // 86,400,000, so status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Cached playlist is too old
                        setStatus(CacheState.STALE);
                    } else {
                        // Build the playlist
                        playlist = loader.getPlaylist(this);
                        // FRESH is set only after getPlaylist builds the playlist, and
                        // AudioService is told about it before onHandleIntent stores or broadcasts
                        // it.
                        setStatus(CacheState.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets
                // NOT_FOUND, which the LOAD handler passes on in the PLAYLIST_NOT_LOADED
                // broadcast.
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        } 

        // Null means no usable playlist (stale, not found, failed or cancelled); the caller tells
        // these apart by the status and the cancel flags.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);

            // Create the PlaylistLoader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save the playlist
                loader.save(this, filename);

                // SAVED is set and PLAYLIST_SAVED sent only when save returns without an
                // IOException; the return keeps the error path below from running.
                setStatus(CacheState.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Drop through to error
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status is kept in SharedPreferences under this name so other components can read it through
     * readStatus, even after the service has stopped.
     */
    private static final String PREFS = "com.mivorio.dev540689.app539132.Radio145014.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private void setStatus(CacheState status) {
        this.status = status;
        storeStatus(Radio145014_PlaylistManager.PREF_STATUS, status);
    }

    private void storeStatus(String prefId, CacheState status) {
        final SharedPreferences sp = getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(prefId, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no CacheState
     * constant makes valueOf throw IllegalArgumentException.
     */
    static CacheState readStatus(ContextWrapper context) {
        CacheState status = CacheState.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = CacheState.valueOf(sp.getString(Radio145014_PlaylistManager.PREF_STATUS,
                    CacheState.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read when the broadcast is built, so callers set the error or cancel status
     * first; filename and playlist id are added only when non-null, which separates load and save
     * errors (filename) from expand errors (playlist id).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
