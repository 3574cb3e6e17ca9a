/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader, rejects it if it is older than the allowed age, and stores the result
 * in the static currentPlaylist. EXPAND builds a larger playlist from four string-array resources
 * around that current playlist and may then save it, while SAVE writes the current playlist out.
 * Each step records a CacheState both in the status field and in shared preferences, so static
 * helpers such as isExpanding can check progress from any ContextWrapper. A LOAD or
 * setCurrentPlaylist must come before EXPAND or SAVE, which otherwise fail with ERROR_EXPANDING or
 * ERROR_SAVING.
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
 * This {@link IntentService} saves, loads, and expands the playlist in a background thread.
 * @see AudioService
 *
 */
public class Radio145025_PlaylistManager extends IntentService
{
  private static final String PACKAGE = "com.mivorio.dev540689.app539132.";
  private static final String ACTION_BASE = PACKAGE
          + "Radio145025.PlaylistManager" + ".";
  /**
   * Returns ACTION_BASE in full, trailing dot included, because the substring runs to its whole
   * length.
   */
  public static String getActionPrefix() { return ACTION_BASE.substring(0, ACTION_BASE.length()); }
  
  public static class ParamKeys
  {
    public static final String PARAM_BASE = PACKAGE + "PlaylistManager.extra" + ".";
    public static final String PLAYLIST_ID = PARAM_BASE + "PLAYLIST_ID";    // String - Playlist ID
    public static final String FILENAME = PARAM_BASE + "FILENAME";          // String - Filename to load or save playlist
    public static final String MAX_AGE_MILLISECS = PARAM_BASE + "MAX_AGE_MILLISECS"; // long - Maximum file age in milliseconds
    public static final String STATUS = PARAM_BASE + "STATUS";              // String - name() of CacheState enum
    public static final String FILES_RES_ID = PARAM_BASE + "FILES_RES_ID";  // R.array.*
    public static final String TITLES_RES_ID = PARAM_BASE + "TITLES_RES_ID";// R.array.*
    public static final String DESCRIPTIONS_RES_ID = PARAM_BASE + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = PARAM_BASE + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = PARAM_BASE + "SAVE_AFTER_EXPANDING"; // Save file AFTER expanding
  }
  
  public static class Actions 
  {
    public static final String LOAD = ACTION_BASE + "action.LOAD";
    public static final String SAVE = ACTION_BASE + "action.SAVE";
    public static final String EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String CANCEL = ACTION_BASE + "action.CANCEL";
  }
  
  /**
   * Notifications sent as Intent action strings by the PlaylistManager service
   */

  public static class Broadcasts
  {
    /**
     * These action names are sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    public static final String BASE = PACKAGE + "Radio145025.PlaylistManager.broadcast" + ".";
    public static final String PLAYLIST_LOADED = BASE + "PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = BASE + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BASE + "PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = BASE + "PLAYLIST_NOT_LOADED";
    public static final String ERROR = BASE + "ERROR";
  }
  
  /**
   * The worker thread creates loader and expander, while onStartCommand and onDestroy read them on
   * the main thread to cancel them, hence volatile; loader also holds the saver while a save is
   * running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile CacheState status = CacheState.UNKNOWN;
  /**
   * Static so the playlist outlives a service instance, since an IntentService stops itself once
   * its queue is empty; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcastManager;
  
  public Radio145025_PlaylistManager()
  {
    super("Radio145025_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During SAVING the loader field holds the saver built by savePlaylist, so it is left alone;
    // the expander is still cancelled.
    if (status != CacheState.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    { 
      final String action = intent.getAction();
      // CANCEL is handled here on the main thread because onHandleIntent takes intents one at a
      // time, so a queued cancel would only run after the work it was meant to stop; the intent is
      // still queued and later ignored.
      if (Actions.CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override 
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (Actions.LOAD.equals(action)) 
      {
        setStatus(CacheState.LOADING);
        Playlist playlist = null;
        final String filename = intent.getStringExtra(ParamKeys.FILENAME);
        // Defaults to 86400000 ms (24 hours); a value of 0 or less turns the age check off in
        // loadPlaylist.
        final long maxFileAge = intent.getLongExtra(ParamKeys.MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(CacheState.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxFileAge);
          // Cancellation is checked after loading, so a cancel during the load reports
          // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left unchanged.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(CacheState.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent i = new Intent();
              i.setAction(Broadcasts.PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Only a successfully loaded playlist becomes current; the not-loaded branch keeps
              // the previous one.
              currentPlaylist = playlist;
              i.putExtra(ParamKeys.FILENAME, filename);
              i.putExtra(ParamKeys.PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(i);
            }
          }
          else
          {
            Intent i = new Intent();
            i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set by
            // loadPlaylist.
            i.putExtra(ParamKeys.STATUS, status.name());
            i.putExtra(ParamKeys.FILENAME, filename);
            localBroadcastManager.sendBroadcast(i);
          }
          return;
        }
      }
      else if (Actions.EXPAND.equals(action))
      {
        setStatus(CacheState.EXPANDING);
        final Playlist playlist = getCurrentPlaylist();
        Playlist expandedPlaylist = null;
        if (playlist != null)
        {
          String playlistID = playlist.id;
          // Each id defaults to 0, which names no resource, so callers must send all four arrays.
          final int filesResID = intent.getIntExtra(ParamKeys.FILES_RES_ID, 0);
          final int titlesResID = intent.getIntExtra(ParamKeys.TITLES_RES_ID, 0);
          final int descriptionsResID = intent.getIntExtra(ParamKeys.DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID = intent.getIntExtra(ParamKeys.TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(ParamKeys.FILENAME);
          // Saving needs both the flag and a non-empty filename; a null filename passes this test,
          // and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(ParamKeys.SAVE_AFTER_EXPANDING, false);
          
          if (cancelled)
          {
            setStatus(CacheState.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
              if (expander != null)
              {
                String[] urls = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                expander.artist = playlist.artist;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.artwork = playlist.artwork;
  
                expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a cancel during expansion reports CANCELLED_EXPANDING
          // even if build returned a playlist.
          if (expander != null && expander.isCancelled())
          {
            setStatus(CacheState.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(CacheState.EXPANDED);
            
            // AudioService gets the expanded playlist before receivers of PLAYLIST_EXPANDED do,
            // and saving happens only after both.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null)
            {
              Intent i = new Intent();
              i.setAction(Broadcasts.PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              i.putExtra(ParamKeys.PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(i);
            }
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(CacheState.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else
        {
          // With no current playlist the error broadcast carries neither a filename nor a playlist
          // id.
          setStatus(CacheState.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (Actions.SAVE.equals(action))
      {
        setStatus(CacheState.SAVING);
        final String filename = intent.getStringExtra(ParamKeys.FILENAME);
        // Saves whatever playlist is current, so the last successful LOAD or EXPAND decides what
        // gets written.
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if (Actions.CANCEL.equals(action))
      {
      // Processed immediately by onStartCommand()
      }
    }
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // A new loader on each call, stored in the field so onStartCommand and onDestroy can cancel
    // it.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before the load starts, so the age is measured from when the request
        // began.
        long now = System.currentTimeMillis();
        loader.load(Radio145025_PlaylistManager.this, filename);
        // A loader that was cancelled without failing leaves the status at LOADING and returns
        // null; onHandleIntent then reports the cancellation.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long fileTime = loader.lastModified;
          long age = now - fileTime;
          // Example: with the 86400000 ms default, a file modified 90000000 ms before now is
          // STALE, and so is one whose modified time lies after now (negative age); with
          // maxAgeMillis 0, a file of any age passes.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            setStatus(CacheState.STALE);
          else
          {
            playlist = loader.getPlaylist(Radio145025_PlaylistManager.this);
            setStatus(CacheState.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
          setStatus(CacheState.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // This catch has to come before the IOException one because FileNotFoundException is its
        // subclass; a missing file therefore gives NOT_FOUND rather than ERROR_LOADING.
        setStatus(CacheState.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(CacheState.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null or empty filename and an IOException all fall through to
    // ERROR_SAVING; only a completed save returns early with SAVED.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Set again here because the EXPAND path calls this method without going through the SAVE
      // branch.
      setStatus(CacheState.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(Radio145025_PlaylistManager.this, filename);
          setStatus(CacheState.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    setStatus(CacheState.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(CacheState status)
  {
    // The status is kept in the field and also persisted, so readStatus can answer without the
    // service instance; broadcastError reads the field, so every failure path calls this first.
    this.status = status;
    writeStatusPreference("STATUS", status);
  }
  
  private void writeStatusPreference(String preferenceName, CacheState status)
  {
    // The preference file is named after ACTION_BASE without its trailing dot, the same name
    // readStatus uses; commit() writes synchronously and runs on the worker thread here.
    SharedPreferences settings = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), 0);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(preferenceName, status.name());
        editor.commit();
      }
    }
  }
  
  static CacheState readStatus(ContextWrapper context)
  {
    CacheState status = CacheState.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), 0);

    // Without a stored STATUS the result is UNKNOWN; valueOf throws IllegalArgumentException if
    // the stored name matches no CacheState constant.
    if (settings != null && settings.contains("STATUS"))
      status = CacheState.valueOf(settings.getString("STATUS", CacheState.UNKNOWN.name()));

    return status;
  }
  
  /**
   * Returns true if expander is running
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // This and the two helpers below read the last persisted status, not whether a worker is
    // running at this moment.
    return readStatus(context) == CacheState.EXPANDING;
  }

  /**
   * Returns true if loader or expander is running
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    CacheState status = readStatus(context);
    return status == CacheState.LOADING || status == CacheState.EXPANDING;
  }
  
  /**
   * Returns true if saver or expander is running
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    CacheState status = readStatus(context);
    return status == CacheState.SAVING || status == CacheState.EXPANDING;
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // A max age of 0 turns off the staleness check, so any readable file is accepted as FRESH.
    Intent serviceIntent = new Intent(Actions.LOAD, null, context, Radio145025_PlaylistManager.class);
    serviceIntent.putExtra(ParamKeys.FILENAME, filename);
    serviceIntent.putExtra(ParamKeys.MAX_AGE_MILLISECS, 0L);
    return serviceIntent;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(Broadcasts.PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(ParamKeys.FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistID)
  {
    Intent i = new Intent();
    i.setAction(Broadcasts.ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before each call, which tells receivers which step failed;
    // filename and id are added only when they are non-null.
    i.putExtra(ParamKeys.STATUS, status.name());
    if (filename != null)
      i.putExtra(ParamKeys.FILENAME, filename);
    if (playlistID != null)
      i.putExtra(ParamKeys.PLAYLIST_ID, playlistID);
    localBroadcastManager.sendBroadcast(i);
  }
}
