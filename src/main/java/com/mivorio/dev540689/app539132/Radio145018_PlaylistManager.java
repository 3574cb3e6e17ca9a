/*
 * Runs playlist work that arrives as intents, one at a time on the IntentService worker thread.
 * LOAD reads a cached playlist file and rejects it if it is older than a maximum age. EXPAND
 * builds a fuller playlist from four string-array resources and can save it afterwards, and SAVE
 * writes the current playlist to a file. Each result is kept in the static currentPlaylist, handed
 * to AudioService and announced through local broadcasts. Every state change goes through
 * setStatus, which also stores the state in shared preferences so getStatus and the is* helpers
 * can read it from any ContextWrapper.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio145018_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist. It is replaced after a fresh load or a successful
     * expand, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread. Each load, save or expand replaces the previous instance.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Set only by a CANCEL intent, and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value last passed to setStatus. onDestroy reads it on the main thread to decide
     * whether a save is under way.
     */
    private volatile CacheState status = CacheState.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio145018_PlaylistManager() {
        super("Radio145018_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, and onCreate runs before any intent is handled,
        // so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the recorded status is SAVING, the loader is left alone. Otherwise a loader that is
        // still loading or saving is marked CANCELLED.
        if (status != CacheState.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent takes queued
            // intents one at a time. If it were handled there, it would only run after a long load
            // or expansion had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The super call also queues CANCEL intents, and onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(CacheState.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails at once: the status becomes ERROR_LOADING and the
            // error broadcast carries no filename or id.
            if (filename == null || "".equals(filename)) {
                setStatus(CacheState.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null unless the file was fresh.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // A cancel from the flag, the loader or a previously created expander overrides even a
            // successful load. Receivers get CANCELLED_LOADING and currentPlaylist is left
            // unchanged.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(CacheState.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the one named by the id.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(CacheState.EXPANDING);

            // Expansion starts from whatever the last successful load or expansion left in the
            // static field.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(CacheState.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // All four extras must be valid string-array ids. Resources.getStringArray throws
            // Resources.NotFoundException for the default of 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, so with the
            // flag set, savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // The cancel flag is checked before any resources are read or an expander is created.
            if (cancelled) {
                setStatus(CacheState.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so that CANCEL or onDestroy can stop it mid-expansion.
                    // The base playlist's title, description, artist and artwork are copied onto
                    // it.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.title = playlist.title;
                        playlistExpander.description = playlist.description;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.artwork = playlist.artwork;

                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that lands during expand throws the built playlist away, even when one was
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(CacheState.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(CacheState.EXPANDED);
                // AudioService gets the expanded playlist, before
                // currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(CacheState.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced before broadcasting for the same reason as after a load.
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Fails with ERROR_SAVING when nothing has been loaded or expanded yet, or when no
            // filename is given.
            setStatus(CacheState.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Loads the file through a new loader and returns the playlist only when it is fresh.
     * Cancellation without failure returns null and leaves the status at LOADING, so the caller's
     * cancel check decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                final long started = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with started at 1,000,000 and lastModified at 900,000, the age
                    // is 100,000 ms. That is fresh under the one-day default but stale under a
                    // maximum of 50,000. A negative age, meaning a modification time in the
                    // future, also counts as stale.
                    final long fileAge = started - playlistLoader.lastModified;
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(CacheState.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(CacheState.ERROR_LOADING);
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
     * Validates the inputs, then writes the playlist through a loader that wraps it. Success
     * broadcasts the filename; an IOException broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(CacheState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(CacheState.SAVING);

        // Replacing the field lets CANCEL or onDestroy reach the loader that is saving.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(CacheState.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first, so broadcastError, which reads it, reports this state.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, CacheState status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // state as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the state stored in preferences and returns UNKNOWN if nothing was ever stored.
     * valueOf throws IllegalArgumentException if the stored name matches no CacheState constant.
     */
    static CacheState getStatus(ContextWrapper contextWrapper) {
        CacheState status = CacheState.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String result = sharedPreferences.getString(PREF_STATUS, CacheState.UNKNOWN.name());
            status = CacheState.valueOf(result);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        CacheState status = getStatus(contextWrapper);
        return status == CacheState.EXPANDING;
    }

    /**
     * Like the other is* helpers, this only compares the stored state, so it reports the last
     * recorded state rather than whether a worker is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        CacheState status = getStatus(contextWrapper);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        CacheState status = getStatus(contextWrapper);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    /**
     * Creates an intent to load the playlist stored in the given filename, regardless of its age.
     *
     * @param context  Used to locate this service
     * @param filename The filename of the cached copy of the playlist
     * @return An {@link Intent}.  The invoker should call {@link Context#startService(Intent)} to execute
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the staleness check, which gives the "regardless of its
        // age" behaviour.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio145018_PlaylistManager.class);
        intent.putExtra(Radio145018_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio145018_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the extra gives the reason for the error.
        // The filename and id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These are private, so of the actions only LOAD has a builder here (createLoadIntent). The
     * action and broadcast names share the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The extra keys use a different prefix from getActionPrefix, so a filter built on that prefix
     * does not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return "com.mivorio.dev540689.app539132.Radio145018.PlaylistManager.";
    }
}
