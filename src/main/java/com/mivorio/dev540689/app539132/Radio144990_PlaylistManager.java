/*
 * Runs playlist work one intent at a time on the service's worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND builds a full playlist from the current one plus four resource
 * string arrays, SAVE writes the current playlist to a file, and CANCEL stops whatever is running.
 * The static currentPlaylist carries state between actions: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so EXPAND fails unless a LOAD or setCurrentPlaylist came first. Each
 * step records a CacheState both in memory and in SharedPreferences, so the static readStatus
 * helpers can query progress from any context. Results go out as local broadcasts.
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

public class Radio144990_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Receivers get the CacheState constant's name here, for example "STALE" or "NOT_FOUND", to
     * tell apart why an operation ended.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

    /**
     * All broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
     * app process see them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * SharedPreferences file holding the last status under PREF_STATUS, one value shared by every
     * instance of the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540689.app539132.Radio144990.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The loader, expander and cancel fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile CacheState status = CacheState.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and stays set after the service stops, for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio144990_PlaylistManager()
    {
        super("Radio144990_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading, or saving while the status is not SAVING, is marked cancelled;
        // when the status is SAVING, a save in progress is left to finish.
        if (status != CacheState.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread as soon as it arrives, instead of waiting in
        // the queue behind the work it is meant to stop. This is the only place cancelled is set,
        // so after it any LOAD or EXPAND that this instance still handles ends as cancelled.
        if (intent != null) {
            if (Radio144990_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio144990_PlaylistManager.ACTION_LOAD.equals(action))
            {
                this.setStatus(CacheState.LOADING);
                final String filename = intent.getStringExtra(Radio144990_PlaylistManager.EXTRA_FILENAME);
                // When the extra is missing the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one
                // day); createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(Radio144990_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError drops null values.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(CacheState.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation overrides whatever status loadPlaylist set. This check also looks
                // at an expander left over from an earlier EXPAND on this instance.
                if (this.cancelled || (this.loader !=  null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(CacheState.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one that later EXPAND and SAVE intents
                        // work on.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra(Radio144990_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(Radio144990_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                } else {
                    // A null playlist covers stale, not-found, cancelled and failed loads, so the
                    // status name is attached for receivers to tell them apart.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(Radio144990_PlaylistManager.EXTRA_STATUS, this.status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (Radio144990_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(CacheState.EXPANDING);
                // EXPAND works only from the playlist left in currentPlaylist; if that is null, it
                // reports ERROR_EXPANDING with neither a filename nor an id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                } else {
                    this.setStatus(CacheState.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // All four ids must name string-array resources. The default 0 is not a valid
                // resource id, so getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(Radio144990_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Radio144990_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Radio144990_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Radio144990_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Radio144990_PlaylistManager.EXTRA_FILENAME);

                // A null filename passes this test, so saveAfterExpanding is still read;
                // savePlaylist then rejects the null name and reports ERROR_SAVING after a
                // successful expand.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;

                if (this.cancelled) {
                    this.setStatus(CacheState.CANCELLED_EXPANDING);
                    this.broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // A new expander is created for each EXPAND and kept in the field, so
                        // onStartCommand and onDestroy can cancel it while expand is running.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Artist, artwork, album and genre are copied from the unexpanded
                            // playlist so that build() carries them into the expanded one.
                            expander.artist = unexpandedPlaylist.artist;
                            expander.artwork = unexpandedPlaylist.artwork;
                            expander.album = unexpandedPlaylist.album;
                            expander.genre = unexpandedPlaylist.genre;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins even when a playlist was built, so a cancelled run
                // never replaces currentPlaylist.
                if ((this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(CacheState.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (playlist != null) {
                    this.setStatus(CacheState.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast is
                    // sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedBroadcast.putExtra(Radio144990_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcast);
                    }
                    // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(CacheState.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (Radio144990_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(CacheState.SAVING);
                // A null currentPlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(Radio144990_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlistToSave, filename);
            } else if (Radio144990_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough;
     * in every other case it returns null and the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader =  new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before load, so age is measured from when loading began,
                // not from when it finished.
                long loadStartTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!this.loader.isCancelled() && !this.loader.hasFailed())) {
                    // Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before the
                    // start, age 90,000,000 > maxAge gives STALE. A negative age, where the file's
                    // time is later than the start time, is also stale. A maxAge of 0 or less
                    // skips the check.
                    long ageMillisecs = loadStartTime - this.loader.lastModified;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        this.setStatus(CacheState.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(CacheState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    this.setStatus(this.loader.isCancelled() ? CacheState.CANCELLED_LOADING : CacheState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(CacheState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(CacheState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it returns early; a null playlist, a null or empty filename, or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(CacheState.SAVING);
            // The save loader replaces the field, so a CANCEL targets the save, while onDestroy
            // leaves it running because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(CacheState.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(CacheState.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * broadcastError reads the in-memory status, so callers set it before broadcasting an error.
     */
    private void setStatus(CacheState status) {
        this.status = status;
        this.putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, CacheState newValue) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so the new status is stored before the method
                // returns and readStatus sees it at once; this blocks the calling thread, which
                // here is the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name does not match a CacheState constant.
     */
    static CacheState readStatus(ContextWrapper contextWrapper) {
        CacheState cacheState = CacheState.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            cacheState = CacheState.valueOf(sharedPrefs.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
        }
        return cacheState;
    }

    /**
     * These checks read the persisted value, so they report the last status written by any
     * instance, including one that is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        CacheState cacheState = Radio144990_PlaylistManager.readStatus(contextWrapper);
        return cacheState == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        CacheState cacheState = Radio144990_PlaylistManager.readStatus(contextWrapper);
        return cacheState == CacheState.LOADING || cacheState == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        CacheState cacheState = Radio144990_PlaylistManager.readStatus(contextWrapper);
        return cacheState == CacheState.SAVING || cacheState == CacheState.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so any file read without failure is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio144990_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent expandedBroadcast = new Intent();
        expandedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        expandedBroadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(expandedBroadcast);
    }

    /**
     * Missing filename or id values are left off the broadcast instead of being sent as null
     * extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(errorBroadcast);
    }
}
