/*
 * Loads a playlist from a file, expands the current playlist template from string-array resources,
 * and saves the current playlist, reporting each outcome through local broadcasts. IntentService
 * runs LOAD, EXPAND and SAVE requests one at a time on its worker thread, while onStartCommand
 * acts on CANCEL at once on the main thread by setting a flag and cancelling the loader and
 * expander. The static currentPlaylist carries results between requests: a successful LOAD sets
 * it, EXPAND uses it as a template and replaces it, and SAVE writes it. Every state change goes
 * through setStatus, which also stores it in shared preferences so getStatus and the is* helpers
 * can read it from other components.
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

public class Radio145019_PlaylistManager extends IntentService
{
	/**
	 * Suffixes only; the actions actually broadcast are getActionPrefix() followed by these, e.g.
	 * the prefix plus "broadcast.PLAYLIST_LOADED".
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	/**
	 * Shared by the incoming ACTION_* constants and the outgoing broadcast actions.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev540689.app539132.Radio145019.PlaylistManager."; }

	/**
	 * Extra keys use a prefix without the Radio145019 segment, so they differ from the action
	 * prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev540689.app539132.PlaylistManager.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * LOAD falls back to one day (86,400,000 ms) when this is absent; zero or a negative value
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays EXPAND reads; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; error and NOT_LOADED broadcasts send its name.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; LOAD, EXPAND, SAVE and the package
	 * accessors all share it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio145019_PlaylistManager()
	{
		super("Radio145019_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running or pending expander, and also a running or pending loader unless a save is
	 * in progress, so that a save can finish.
	 */
	@Override
	public void onDestroy()
	{
		//Cancel playlist loader task
		if (status != CacheState.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		//Cancel playlist expander thread
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * expander while onHandleIntent is still busy with an earlier request rather than waiting
	 * behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//Cancel background tasks
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued; the CANCEL branch of onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(CacheState.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long.
			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			if (filename == null || "".equals(filename))
			{
				setStatus(CacheState.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			// Checked after loading returns. Even when a playlist was loaded (and AudioService
			// already told), receivers get a CANCELLED_LOADING error, and currentPlaylist keeps
			// its old value.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(CacheState.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// Success
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sendBroadcast so a receiver that calls getCurrentPlaylist gets
					// this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status left by loadPlaylist tells receivers why: STALE, NOT_FOUND
				// or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(CacheState.EXPANDING);
			// Null when nothing has been loaded or set through setCurrentPlaylist.
			Playlist playlistTemplate = currentPlaylist;
			if (playlistTemplate == null)
			{
				//Something went wrong
				setStatus(CacheState.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = playlistTemplate.id;
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off whatever the flag says; a null filename still
			// reads the flag, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			// The cancel flag is checked before any resources are read.
			if (cancelled)
			{
				setStatus(CacheState.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistTemplate.id);
				return;
			}
			else if (playlistTemplate != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the field so CANCEL in onStartCommand and onDestroy can cancel it
					// while expand runs.
					playlistExpander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.folder);
					if (playlistExpander != null)
					{
						//Expand template into playlist
						String[] files = res.getStringArray(filesArrayId);
						String[] titles = res.getStringArray(titlesArrayId);
						String[] descriptions = res.getStringArray(descriptionsArrayId);
						String[] trackTypes = res.getStringArray(trackTypesArrayId);
						
						Playlist.PlaylistExpander pe = playlistExpander;
						// Artist, base URL, title and track types come from the template; only the
						// track lists come from resources.
						pe.artist = playlistTemplate.artist;
						pe.baseUrl = playlistTemplate.baseUrl;
						pe.title = playlistTemplate.title;
						pe.trackTypes = playlistTemplate.trackTypes;
						
						playlist = pe
							.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// A cancel that arrived while expand ran discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(CacheState.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (playlist != null)
			{
				// AudioService is told before the EXPANDED broadcast goes out.
				setStatus(CacheState.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING, each with its own broadcast.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(CacheState.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Set before saving so onDestroy leaves the loader running.
			setStatus(CacheState.SAVING);
			// May be null; savePlaylist then reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled, non-failed load
	 * returns null and leaves status LOADING, which onHandleIntent then turns into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		try
		{
			// Captured before load, so age is measured from the start of loading.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				// E.g. now 10,000,000 and lastModified 9,000,000 give an age of 1,000,000 ms,
				// fresh under the one-day default. A negative age means a modification time later
				// than now, which is treated as stale.
				long age = now - playlistLoader.lastModified;
				if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
				{
					setStatus(CacheState.STALE);
				}
				else
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(CacheState.FRESH);
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (playlistLoader.hasFailed())
				setStatus(CacheState.ERROR_LOADING);
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(CacheState.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(CacheState.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Ends every call with one broadcast: SAVED on success, or an ERROR_SAVING error for a null
	 * playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(CacheState.SAVING);
			// Kept in playlistLoader so onDestroy sees it while status is SAVING and does not
			// cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, filename);
				setStatus(CacheState.SAVED);
				sendSavedBroadcast(filename);
				// Skips the error reporting below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Every change is persisted at once, so other components see it through getStatus.
	 */
	private void setStatus(CacheState newStatus)
	{
		status = newStatus;
		putStatusPreference("STATUS", newStatus);
	}
	
	private void putStatusPreference(String key, CacheState value)
	{
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, here the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a CacheState constant.
	 */
	static CacheState getStatus(ContextWrapper ctx)
	{
		CacheState result = CacheState.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev540689.app539132.Radio145019.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			result = CacheState.valueOf(settings.getString("STATUS", CacheState.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return CacheState.EXPANDING == getStatus(ctx);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		CacheState sts = getStatus(ctx);
		return (CacheState.LOADING == sts || CacheState.EXPANDING == sts);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		CacheState sts = getStatus(ctx);
		return (CacheState.SAVING == sts || CacheState.EXPANDING == sts);
	}
	
	/**
	 * Max age 0 turns off the staleness check, so this load accepts a file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(Radio145019_PlaylistManager.ACTION_LOAD, null, ctx, Radio145019_PlaylistManager.class);
		intent.putExtra(Radio145019_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio145019_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status name is always attached; filename and playlist id only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
