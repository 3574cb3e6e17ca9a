/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a process-local broadcast. onHandleIntent dispatches on the intent action. LOAD reads
 * through loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist and four
 * string-array resources, and SAVE writes currentPlaylist through savePlaylist. Successful LOAD
 * and EXPAND replace currentPlaylist. Each status change goes through setStatus, which updates a
 * volatile field and also commits it to private shared preferences, so the static readers such as
 * readStatus see it from other components. CANCEL is handled on the main thread in onStartCommand,
 * and the worker checks the resulting flags after loading or expanding.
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

public class Radio145125_PlaylistManager extends IntentService {


    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * These fields are volatile because onHandleIntent replaces the loader and expander on the
     * worker thread, while onStartCommand and onDestroy cancel them from the main thread.
     * savePlaylist also replaces playlistStore, so it can hold a saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only the ACTION_CANCEL branch of onStartCommand sets this. LOAD and EXPAND check it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile CacheState status = CacheState.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio145125_PlaylistManager() {
        super("Radio145125_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast sender has a manager. The broadcasts reach only
        // receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while status is SAVING, so destroying the service does not mark a
        // save in progress as cancelled. Load work and expand work are cancelled.
        if (status != CacheState.SAVING && playlistStore != null){
            if (playlistStore.isLoading() || playlistStore.isSaving()){
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null){
            if (playlistExpander.isRunning() || playlistExpander.isPending()){
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent would only see it after the queued work
        // finished. The flags set on the live loader and expander let the running work notice. The
        // intent is still passed to super, so it is queued, and it reaches the empty CANCEL
        // branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist playlist = null;
        String filename;
        String playlistId;
        int saveAfterExpanding;


        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(CacheState.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename reports ERROR_LOADING. The broadcast carries only the
                // status, because both extras are null.
                if (filename == null || "".equals(filename)){
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // An intent built by createLoadIntent carries a max age of 0, which turns off
                    // the age check in loadPlaylist.
                    playlist = loadPlaylist(filename, maxAge);

                    // This is checked after loading, because a cancel can arrive mid-load.
                    // Cancellation wins over a loaded playlist: the playlist is dropped and FRESH
                    // is overwritten with CANCELLED_LOADING. The expander check also covers an
                    // expander left by an earlier EXPAND.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH from loadPlaylist. Later EXPAND and SAVE intents
                            // work on this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, as loadPlaylist set them.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(CacheState.EXPANDING);

                // The static field is read once into a local, so every later step uses the same
                // source playlist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                String[] filenames, titles, descriptions, typesStr;
                // The four ids must name string-array resources. The default 0 is not a resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not the empty
                // string. An empty filename gives 0 whatever the flag. A null filename keeps the
                // flag, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) ? 0 : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0);

                playlist = null;
                if (cancelled){
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null){
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is made for each EXPAND from the source id and folder. It
                        // is kept in the field so onStartCommand and onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                        if (playlistExpander != null) {
                            filenames = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            typesStr = resources.getStringArray(typesResId);

                            // The source's artist, artwork, album and track types are copied onto
                            // the expander before expand receives the four resource arrays. build
                            // then produces the new playlist.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.artist = sourcePlaylist.artist;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.album = sourcePlaylist.album;
                            expander.trackTypes = sourcePlaylist.trackTypes;
                            playlist = expander.expand(filenames, titles, descriptions, typesStr)
                                    .build();

                        }
                    }
                }
                // Cancellation is checked first, so a playlist built before the cancel arrived is
                // discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(CacheState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(CacheState.EXPANDED);
                    // AudioService is handed the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    // AudioService is told before the broadcast goes out. The broadcast carries
                    // only the new id, so receivers fetch the playlist through getCurrentPlaylist.
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding == 1) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save playlist
                setStatus(CacheState.SAVING);
                // Status is set to SAVING before the save starts, which also stops onDestroy from
                // cancelling the store. A null currentPlaylist makes savePlaylist report
                // ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }


    /**
     * Returns the loaded playlist only when it is fresh, and null otherwise. The status tells
     * which case applied: FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancel without failure
     * leaves the status unchanged, and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load playlist
        Playlist playlist = null;
        long now;
        // The loader is stored in the field before load starts, so onStartCommand can cancel it
        // mid-load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so time spent reading does not count toward
                // the playlist's age.
                now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Cancelled or error reading
                    if (playlistStore.hasFailed()) {
                        setStatus(CacheState.ERROR_LOADING);
                    }
                } else {
                    // For example, with now 1,000,000 and lastModified 900,000, the age is
                    // 100,000. That passes a 86,400,000 limit. A maxAge of 0 or less skips the
                    // check. A negative age, where the timestamp lies in the future, counts as
                    // stale unless the check is skipped.
                    long age = now - playlistStore.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)){
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(CacheState.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(CacheState.STALE);
                    }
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
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING. A loader wraps
     * the playlist and replaces playlistStore. Success returns early after the SAVED broadcast,
     * and an IOException falls through to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheState.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {return;}

            try {
                playlistStore.save(this, filename);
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
     * The field is written first, then the status is persisted. commit writes synchronously, so a
     * receiver that calls readStatus after a later broadcast sees this value.
     */
    private void setStatus(CacheState value){
        status = value;
        saveStatus(PREF_STATUS, value);
    }

    private void saveStatus(String key, CacheState status) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    private static final String PREF_STATUS = "STATUS";
    private static final String PREF_FILE = "com.mivorio.dev540689.app539132.Radio145125.PlaylistManager";

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws on a name that is no longer a
     * CacheState constant, so renaming constants breaks values stored earlier.
     */
    static CacheState readStatus(ContextWrapper context) {
        CacheState status = CacheState.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = CacheState.valueOf(pref.getString(PREF_STATUS, CacheState.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * Reads the stored value, not a live field. It keeps reporting EXPANDING after the service is
     * gone if nothing later replaced that value.
     */
    static boolean isExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return status == CacheState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return status == CacheState.LOADING || status == CacheState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        CacheState status = readStatus(context);
        return status == CacheState.SAVING || status == CacheState.EXPANDING;
    }

    /**
     * Actions and broadcasts share ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX.
     * Senders and receivers must use these constants rather than spelling the strings out.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145125.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev540689.app539132.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always included, and it is how receivers tell error kinds apart.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Max age 0 disables the freshness check, so any readable stored playlist loads whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio145125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

}
