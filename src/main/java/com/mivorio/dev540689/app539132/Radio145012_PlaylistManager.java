/*
 * Background service that loads a playlist from a cached file, expands the current playlist from
 * string-array resources, and saves a playlist back to a file, reporting each outcome as a local
 * broadcast. Each step records a CacheState in the status field and in a private SharedPreferences
 * entry, so activities can poll progress through readStatus and the isExpanding-style helpers. The
 * static currentPlaylist is shared state: successful load and expand broadcasts set it, EXPAND
 * uses it as its source and SAVE writes it out. CANCEL is acted on in onStartCommand on the main
 * thread, which flags and stops the loader or expander that onHandleIntent may be running on the
 * worker thread.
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

public class Radio145012_PlaylistManager extends IntentService {
  public static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145012.PlaylistManager.";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX +"broadcast.ERROR";

  /**
   * Only one key is ever written, so the file holds just the most recent status and not one status
   * per file.
   */
  private static final String STATUS_SHARED_PREFERENCES_NAME = "com.mivorio.dev540689.app539132.Radio145012.PlaylistManager";
  private static final String STATUS_SHARED_PREFERENCES_KEY = "STATUS";

  public static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private volatile CacheState status = CacheState.UNKNOWN;

  /**
   * Static, so it outlives a single service instance; it is set by setCurrentPlaylist,
   * broadcastLoaded and broadcastExpanded.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Radio145012_PlaylistManager() {
    super("Radio145012_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is not marked cancelled while status is SAVING, because savePlaylist reuses the
    // playlistLoader field for the write.
    if (status != CacheState.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(CacheState.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 hours (86,400,000 ms); createLoadIntent passes 0, which turns the age
        // check off.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        // A null filename yields an error broadcast without a filename extra; an empty one
        // includes "".
        if (filename == null || "".equals(filename)) {
          setStatus(CacheState.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading and wins even if a playlist was read,
          // overwriting the status loadPlaylist set.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(CacheState.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            broadcastLoaded(filename, playlist);
          }
          else {
            // The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND or
            // ERROR_LOADING. A loader that reported failure also leaves ERROR_LOADING.
            broadcastNotLoaded(filename);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(CacheState.EXPANDING);
        playlist = null;
        String playlistId = null;
        // Reads the static once so the whole expansion works on one playlist even if another
        // thread replaces it.
        final Playlist source = currentPlaylist;
        if (source != null) {
          playlistId = source.id;
          // Each resource ID defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException, so callers must supply all four.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the follow-up save; a null one passes this test and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(CacheState.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null) {
            Resources r = getResources();
            if (r != null) {
              // The expander takes the source's id and folder, and the next lines copy artist,
              // artwork, album and genre so expanded tracks inherit them.
              playlistExpander = new Playlist.PlaylistExpander(source.id, source.folder);
              if (playlistExpander != null) {
                String[] filesEntries = r.getStringArray(filesResId);
                String[] titleEntries = r.getStringArray(titlesResId);
                String[] descriptionEntries = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistExpander.artist = source.artist;
                playlistExpander.artwork = source.artwork;
                playlistExpander.album = source.album;
                playlistExpander.genre = source.genre;
                playlist = playlistExpander.expand(filesEntries, titleEntries, descriptionEntries, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before success, so a playlist built just before a cancel is
          // discarded.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(CacheState.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(CacheState.EXPANDED);
            // AudioService is told first; broadcastExpanded then makes this playlist the current
            // one before receivers hear of it.
            AudioService.onPlaylistExpanded(playlist);
            broadcastExpanded(playlist);
            // The save runs only after the EXPANDED broadcast, so receivers get EXPANDED before
            // SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(CacheState.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // No current playlist to expand, so the error carries neither filename nor playlist id.
          setStatus(CacheState.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(CacheState.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh enough; every other path returns null
   * with status set to NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING when the loader was
   * cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so time spent reading does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled()) {
          playlist = null;
        }
        else if (playlistLoader.hasFailed()) {
          setStatus(CacheState.ERROR_LOADING);
          playlist = null;
        }
        else {
          long age = now - playlistLoader.lastModified;
          // With maxAge 86,400,000 and a file modified 90,000,000 ms ago, age exceeds the limit
          // and the result is STALE; a negative age (timestamp in the future) is also STALE, and
          // maxAge of 0 or less skips the check.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(CacheState.STALE);
            playlist = null;
          }
          else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(CacheState.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(CacheState.NOT_FOUND);
        playlist = null;
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(CacheState.ERROR_LOADING);
        playlist = null;
      }
    }
    else {
      playlist = null;
    }
    return playlist;
  }

  /**
   * error starts true and is cleared only after save returns, so a null playlist, empty filename
   * or IOException all end in ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = true;
    if (playlist != null) {
      if (filename != null && !"".equals(filename)) {
        setStatus(CacheState.SAVING);
        // Replaces the loader field with one wrapping the playlist to write; onDestroy leaves it
        // running because status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
          try {
            playlistLoader.save(this, filename);
            setStatus(CacheState.SAVED);
            broadcastSaved(filename);
            error = false;
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    if (error) {
      setStatus(CacheState.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the in-memory field used by the broadcasts and the persisted copy read by readStatus.
   */
  private void setStatus(CacheState status) {
    this.status = status;
    putStatus(STATUS_SHARED_PREFERENCES_KEY, status);
  }

  private void putStatus(String filename, CacheState status) {
    SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(filename, status.name());
        // commit writes synchronously, so readStatus on another thread sees the new value once
        // this returns.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until the service has written a status; otherwise the stored enum name is
   * turned back into a constant.
   */
  static CacheState readStatus(ContextWrapper wrapper) {
    CacheState status = CacheState.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_SHARED_PREFERENCES_KEY)) {
      String statusStr = prefs.getString(STATUS_SHARED_PREFERENCES_KEY, CacheState.UNKNOWN.name());
      status = CacheState.valueOf(statusStr);
    }
    return status;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any
   * ContextWrapper without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper activity) {
    CacheState status = readStatus(activity);
    return status == CacheState.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper activity) {
    CacheState status = readStatus(activity);
    return status == CacheState.LOADING || status == CacheState.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper activity) {
    CacheState status = readStatus(activity);
    return status == CacheState.SAVING || status == CacheState.EXPANDING;
  }

  /**
   * Max age 0 makes loadPlaylist accept a cached file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio145012_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return loadIntent;
  }

  private void broadcastLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist is replaced before the broadcast is sent, so receivers calling
      // getCurrentPlaylist see the new one.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Filename and playlist id are added only when non-null, so receivers must check for their
    // presence.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

}
