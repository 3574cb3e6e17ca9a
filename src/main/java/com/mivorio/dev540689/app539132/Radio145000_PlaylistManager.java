/*
 * Runs playlist work on the IntentService worker thread, driven by LOAD, EXPAND and SAVE action
 * intents, while CANCEL is caught earlier in onStartCommand. The static currentPlaylist links the
 * steps: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and
 * SAVE writes it to a file, so EXPAND and SAVE need a prior load or setPlaylist. Each step records
 * a CacheState in a volatile field and in shared preferences, which the static getStatus helpers
 * read. Results go out as local broadcasts: LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR.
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

public class Radio145000_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; setPlaylist, a successful LOAD and a
   * successful EXPAND write it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread; once set, cancelled is never cleared in this
   * instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private LocalBroadcastManager broadcaster;
  /**
   * Starts as UNKNOWN and changes only through setStatus, which also mirrors it into preferences.
   */
  private volatile CacheState status = CacheState.UNKNOWN;
  
  public Radio145000_PlaylistManager()
  {
    super("Radio145000_PlaylistManager");
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  public static String getActionPrefix()
  {
    // The action and broadcast strings used in this class all begin with this prefix, followed by
    // "action." or "broadcast.".
    return "com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.";
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled; every broadcast method depends on it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save under way is left to finish; only a loader still loading, or saving while status is
    // not SAVING, is marked cancelled.
    if ((this.status != CacheState.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here rather than in onHandleIntent, because queued intents run one at a
    // time and a cancel would otherwise wait behind the running LOAD or EXPAND. The intent is
    // still queued by super, but onHandleIntent matches no branch for it.
    if ((intent != null) && ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(CacheState.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
      // The default maximum age is 86400000 ms, one day; createLoadIntent passes 0 instead.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A null or empty file name fails at once with ERROR_LOADING and an error broadcast carrying
      // that name.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(CacheState.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after loading returns, through the flag or either worker's state,
      // and any playlist that was loaded is then discarded.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(CacheState.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist changes only on this success path, so a failed load keeps the previous
          // playlist available to EXPAND and SAVE.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached when the load was stale, not found or unreadable; the STATUS extra carries which
      // of these it was, as set in loadPlaylist.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(CacheState.EXPANDING);
      // A snapshot, so the rest of this branch works on one playlist even if setPlaylist is called
      // meanwhile.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(CacheState.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // All four ids are passed unchanged to getStringArray, so each must name a string-array
      // resource.
      int filesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
      // A null file name passes this test when the flag is set, and savePlaylist then rejects it
      // with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded;
      // A CANCEL received before this point stops the expansion before any work starts.
      if (this.cancelled)
      {
        setStatus(CacheState.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        expanded = null;
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Kept in a field so that CANCEL and onDestroy can reach the running expander.
          this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.folder);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = this.playlistExpander;
            // carry the source playlist's properties over to the expanded one
            expander.artist = source.artist;
            expander.artwork = source.artwork;
            expander.album = source.album;
            expander.genre = source.genre;
            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
      }
      else
      {
        expanded = null;
      }
      // Cancellation during expansion outranks the result, so a playlist built after cancel is
      // discarded.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(CacheState.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(CacheState.EXPANDED);
        // AudioService is given the expanded playlist.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // The save runs after the EXPANDED broadcast, so listeners get EXPANDED before SAVED or
        // ERROR.
        if (saveAfterExpanding)
        {
          savePlaylist(expanded, fileName);
          return;
        }
      }
      else
      {
        setStatus(CacheState.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(CacheState.SAVING);
      // Saves whatever currentPlaylist holds; a null playlist or missing file name ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"));
    }
  }
  
  /**
   * Returns a playlist only when the loader neither failed nor was cancelled and the file is fresh
   * enough. A maxAgeMillis of 0 or less turns the age check off. For example, with 86400000 and a
   * file modified 25 hours ago, age is 90000000, so status becomes STALE and null is returned; a
   * lastModified in the future also counts as stale.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // Taken before loading, so the time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        Playlist result;
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
        {
          // A cancelled loader leaves status at LOADING; onHandleIntent then reports the
          // cancellation.
          if (this.playlistLoader.hasFailed()) {
            setStatus(CacheState.ERROR_LOADING);
          }
          result = null;
        }
        else
        {
          long age = now - this.playlistLoader.lastModified;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(CacheState.STALE);
            result = null;
          }
          else
          {
            Playlist loaded = this.playlistLoader.getPlaylist(this);
            setStatus(CacheState.FRESH);
            AudioService.onPlaylistLoaded(loaded);
            result = loaded;
          }
        }
        return result;
      }
      catch (FileNotFoundException e)
      {
        setStatus(CacheState.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(CacheState.ERROR_LOADING);
        return null;
      }
    }
    return null;
  }
  
  /**
   * Validates its input, then writes the playlist through a new loader and broadcasts SAVED, or
   * ERROR on invalid input or an IOException.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(CacheState.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(CacheState.SAVING);
    // Replacing the field lets onDestroy see this save through isSaving.
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null) {
      return;
    }
    try
    {
      this.playlistLoader.save(this, fileName);
      setStatus(CacheState.SAVED);
      broadcastSaved(fileName);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(CacheState.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * Memory and preferences are updated together, so getStatus from other components matches this
   * instance.
   */
  private void setStatus(CacheState newStatus)
  {
    this.status = newStatus;
    putStatusPref("STATUS", newStatus);
  }
  
  private void putStatusPref(String key, CacheState value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is on disk before the next step; this blocks
        // only the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has ever been written; otherwise it parses the enum name stored
   * by putStatusPref.
   */
  static CacheState getStatus(ContextWrapper wrapper)
  {
    CacheState defaultStatus = CacheState.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return CacheState.valueOf(preferences.getString("STATUS", CacheState.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * These helpers read preferences rather than the service field, so they report the last status
   * written, even after the service instance is gone.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == CacheState.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    CacheState current = getStatus(wrapper);
    return (current == CacheState.LOADING) || (current == CacheState.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    CacheState current = getStatus(wrapper);
    return (current == CacheState.SAVING) || (current == CacheState.EXPANDING);
  }
  
  /**
   * A maximum age of 0 turns off the staleness check, so a load started from this intent accepts
   * the cached file however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.LOAD", null, context, Radio145000_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * The STATUS extra is whatever setStatus stored just before the call; the file name and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
}
