/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a CacheState through setStatus,
 * which keeps it in a field and in shared preferences, so the static getStatus and is… helpers can
 * read progress from any context. The static currentPlaylist links the actions: a successful load
 * or expand stores it, and expand and save read it, so one of those, or setCurrentPlaylist, must
 * run first. Cancel requests are handled on the main thread in onStartCommand by flagging the
 * loader and expander that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio145010_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is this prefix followed by a suffix such as
     * "action.LOAD".
     */
    public static String getActionPrefix() { return "com.mivorio.dev540689.app539132.Radio145010.PlaylistManager."; }

    /**
     * Added to every outgoing broadcast, so a receiver's IntentFilter must list this category for
     * the broadcast to match it.
     */
    public static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";

    // Inbound/outbound actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Public, unlike the other actions, so other classes can build a save intent; saving writes
     * whatever getCurrentPlaylist() returns.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Of these, only BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR carry EXTRA_STATUS, taken
     * from the CacheState name at send time.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    /**
     * When absent from a load intent this means one day (86,400,000 ms); zero or a negative value
     * turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays read in the expand branch; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file holding the last status under STATUS_PREFERENCE.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev540689.app539132.Radio145010.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Static so it outlives each service instance; written after a successful load or expand and
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    // status of file cache on device
    private volatile CacheState cacheState = CacheState.UNKNOWN;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super labels the worker thread.
     */
    public Radio145010_PlaylistManager() {
        super("Radio145010_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        // Needed before any intent is handled, since every broadcast goes through
        // localBroadcastManager.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading, but not saving
        if ((cacheState != CacheState.SAVING) &&
                (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is running, regardless of cacheState.
        if ((expander != null) && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel reaches the loader and expander while the worker is still busy with an earlier
        // intent.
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
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, CANCEL included, where it simply returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Playlist playlist = null;

        String filename;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Written first so isLoadingOrExpanding() reports LOADING while the file is being
            // read.
            setStatus(CacheState.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // 1 day
            playlist = null;
            // A null or empty filename ends with ERROR_LOADING; broadcastError leaves out
            // EXTRA_FILENAME only when it is null.
            if ((filename != null) && (!(filename.equals("")))) {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
            } else {
                setStatus(CacheState.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Report cancellation instead of the load result
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(CacheState.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result keeps the status that loadPlaylist() set, such as STALE, NOT_FOUND or
            // ERROR_LOADING. After a loader error the status is ERROR_LOADING. The NOT_LOADED
            // broadcast carries whichever status it is.
            if (playlist != null) {
                if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(INTENT_CATEGORY);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist()
                    // already gets this playlist.
                    setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else {
                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(INTENT_CATEGORY);
                i.putExtra(EXTRA_STATUS, cacheState.name());
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(CacheState.EXPANDING);

            // Expansion works on the playlist left by the last load or expand; with none it fails
            // with ERROR_EXPANDING and no playlist id.
            final Playlist playlistToExpand = getCurrentPlaylist();
            if (playlistToExpand == null) {
                setStatus(CacheState.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so each later error broadcast on this path can name the playlist.
            final String playlistId = playlistToExpand.id;

            playlist = null;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename passes this test because "".equals(null) is false, so with
            // the flag set savePlaylist is still called and reports ERROR_SAVING; an empty
            // filename never triggers a save.
            final boolean saveAfterExpanding = (!("".equals(filename))) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                // No playlist is built, so report the cancellation and stop here
                setStatus(CacheState.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // expand() runs; the source playlist's artist, artwork, album and genre are
                    // copied onto it.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                    if (expander != null) {
                        final String[] fileKeys = resources.getStringArray(filesResId);
                        final String[] titleKeys = resources.getStringArray(titlesResId);
                        final String[] descriptionKeys = resources.getStringArray(descriptionsResId);
                        final String[] trackTypeKeys = resources.getStringArray(trackTypesResId);
                        expander.artist = playlistToExpand.artist;
                        expander.artwork = playlistToExpand.artwork;
                        expander.album = playlistToExpand.album;
                        expander.genre = playlistToExpand.genre;
                        // The four arrays go in this fixed order: files, titles, descriptions,
                        // track types.
                        playlist = expander.expand(fileKeys, titleKeys,
                                descriptionKeys, trackTypeKeys).build();
                    }
                }
            }
            // Check whether the expander was cancelled while building
            if ((expander != null) && expander.isCancelled()) {
                setStatus(CacheState.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(CacheState.EXPANDED);
                // AudioService is told before the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(INTENT_CATEGORY);
                    setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
                // Saving here moves the status to SAVING, then SAVED or ERROR_SAVING, and sends
                // its own broadcast after BROADCAST_PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(CacheState.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(CacheState.SAVING);

            // A null current playlist or a null or empty filename makes savePlaylist report
            // ERROR_SAVING.
            playlist = getCurrentPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
            return;
        }
    }

    // Returns built playlist or null on failure
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Kept in the field so a cancel can reach it during load().
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load() so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() ||
                    loader.hasFailed()) {
                    setStatus(CacheState.ERROR_LOADING);
                    // Check for null in caller to ignore whether it was loading error or cancelled
                    return null;
                }
                // Example with the one-day default: a file written 10 hours ago has an age of
                // 36,000,000 ms and loads as FRESH; one written 30 hours ago is STALE and yields
                // null, as does a lastModified later than now (negative age). With
                // createLoadIntent's 0 the check is skipped.
                final long ageMilliSecs = now - loader.lastModified;
                if ((maxAgeMilliSecs > 0) &&
                    ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                    setStatus(CacheState.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(CacheState.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
     * Replaces the loader field with one wrapping the playlist, so cancel and onDestroy act on
     * this loader. Success broadcasts SAVED and returns; invalid arguments or an IOException fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) &&
                (filename != null) &&
                (!(filename.equals("")))) {
            setStatus(CacheState.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(CacheState.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(CacheState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every state change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(final CacheState newStatus) {
        cacheState = newStatus;
        saveStatus(STATUS_PREFERENCE, cacheState);
    }

    private void saveStatus(final String key, final CacheState status) {
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so getStatus() in any component sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, which outlives the service; UNKNOWN when nothing has been
     * written yet.
     */
    static CacheState getStatus(final ContextWrapper context) {
        CacheState status = CacheState.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_PREFERENCE)) {
            status = CacheState.valueOf(preferences.getString(STATUS_PREFERENCE, CacheState.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == CacheState.EXPANDING);
    }

    /**
     * True only for LOADING or EXPANDING; a stored SAVING counts as neither.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final CacheState status = getStatus(context);
        return ((status == CacheState.LOADING) || (status == CacheState.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final CacheState status = getStatus(context);
        return ((status == CacheState.SAVING) || (status == CacheState.EXPANDING));
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio145010_PlaylistManager.class);
        // Add filename and max age
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero skips the staleness check in loadPlaylist, so a cached file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(INTENT_CATEGORY);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);

    }

    /**
     * The status extra comes from cacheState, so callers set the status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(INTENT_CATEGORY);
        i.putExtra(EXTRA_STATUS, cacheState.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }
}
