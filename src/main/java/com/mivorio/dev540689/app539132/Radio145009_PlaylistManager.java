/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is caught in onStartCommand on the main thread so it can stop work that is already
 * running. Each step records a CacheState in the volatile field and in private SharedPreferences,
 * where readStatus and the is... helpers read it back. Loaded or expanded playlists are published
 * through the static sharedPlaylist and announced by local broadcasts whose actions are
 * getActionPrefix() plus a suffix. EXPAND reads sharedPlaylist, so it needs an earlier LOAD or
 * setSharedPlaylist, and SAVE writes whatever sharedPlaylist holds when it runs.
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

public class Radio145009_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540689.app539132.Radio145009.PlaylistManager.action.CANCEL";

	/**
	 * Suffixes appended to getActionPrefix() to build broadcast actions, so the loaded action is
	 * the prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries CacheState.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFERENCES_NAME = "com.mivorio.dev540689.app539132.Radio145009.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. The loaded and expanded broadcasts set it on
	 * the worker thread, and setSharedPlaylist sets it from outside.
	 */
	private static Playlist sharedPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	/**
	 * Assigned on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;

	public Radio145009_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio145009_PlaylistManager");
	}

	static void setSharedPlaylist(final Playlist sharedPlaylist0)
	{
		sharedPlaylist = sharedPlaylist0;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, playlistLoader is the loader that savePlaylist created around the playlist
		// being written, so its state is left alone.
		if (status != CacheState.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is checked here rather than queued, because onHandleIntent handles intents
			// one at a time, so a queued CANCEL would only be seen after the running load or
			// expand had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still enqueued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(CacheState.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, that is 24 hours.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// 24 hours

				if (filename == null || "".equals(filename))
				{
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Catches a CANCEL that arrived during the load. A cancelled loader leaves status
				// at LOADING, so this is where it becomes CANCELLED_LOADING.
				if (cancelRequested ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(CacheState.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
				// that status name goes out with the NOT_LOADED broadcast.
				if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(CacheState.EXPANDING);

				Playlist playlist = null;

				// A local copy, so a concurrent setSharedPlaylist cannot swap the playlist partway
				// through the expansion.
				final Playlist currentPlaylist = sharedPlaylist;

				if (currentPlaylist != null)
				{
					final String currentPlaylistId = currentPlaylist.id;

					// All four array ids must be supplied. 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested)
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = this.getResources();

						if (resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.folder);

							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Copies the album metadata from the current playlist so the
								// expanded playlist keeps it.
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.artwork = currentPlaylist.artwork;
								playlistExpander.album = currentPlaylist.album;
								playlistExpander.trackTypes = currentPlaylist.trackTypes;

								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}

					// broadcastPlaylistExpanded replaces sharedPlaylist before any save, and the
					// save writes this expanded playlist.
					if (playlist != null)
					{
						setStatus(CacheState.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						broadcastPlaylistExpanded(playlist);

						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
				}
				else
				{
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(CacheState.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If no playlist is shared yet, savePlaylist sets ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is within the age limit. Every other path
	 * returns null after setting a status, except cancellation, which leaves the status for the
	 * caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				final long startTimestamp = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(CacheState.ERROR_LOADING);
					}
					return playlist;
				}

				// For example, a load started at 10,000 with lastModified 4,000 gives an age of
				// 6,000, which is STALE under a 5,000 limit. A negative age, meaning a
				// modification time in the future, is also treated as stale.
				final long ageMilliseconds = startTimestamp - playlistLoader.lastModified;

				if (maxAgeMilliseconds > 0 &&
						(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
				{
					setStatus(CacheState.STALE);
					return playlist;
				}

				playlist = playlistLoader.getPlaylist(this);

				setStatus(CacheState.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e)
			{
				setStatus(CacheState.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null &&
				filename != null && !"".equals(filename))
		{
			setStatus(CacheState.SAVING);

			// Replacing playlistLoader here is what onDestroy relies on when it leaves the loader
			// alone during SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
	    		{
					playlistLoader.save(this, filename);

					setStatus(CacheState.SAVED);

					broadcastPlaylistSaved(filename);
		    		// Returning here skips the shared error path below, which handles a null
		    		// playlist, a missing filename and an IOException.
		    		return;
	    		}
	    		catch (final IOException e)
	    		{
	    			e.printStackTrace();
	    		}
			}
		}

		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field first, so the broadcasts that follow read the new status name.
	 */
	private void setStatus(final CacheState newStatus)
	{
		status = newStatus;

		writeStatus(PREFS_KEY_STATUS, status);
	}

	private void writeStatus(final String key, final CacheState status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus on another thread sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is no longer a
	 * CacheState constant makes valueOf throw.
	 */
	static CacheState readStatus(final ContextWrapper contextWrapper)
	{
		CacheState status = CacheState.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREFS_KEY_STATUS))
			{
				status = CacheState.valueOf(prefs.getString(PREFS_KEY_STATUS,
						CacheState.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// These helpers read the persisted value rather than the field, so they need no running
		// service instance.
		return readStatus(contextWrapper) == CacheState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final CacheState status = readStatus(contextWrapper);

		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final CacheState status = readStatus(contextWrapper);

		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent loadPlaylistIntent = new Intent(ACTION_LOAD,
				null, context, Radio145009_PlaylistManager.class);

		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return loadPlaylistIntent;
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// sharedPlaylist is set before sending, so receivers calling getSharedPlaylist see
			// this playlist.
			sharedPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name is whatever setStatus last recorded. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() { return "com.mivorio.dev540689.app539132.Radio145009.PlaylistManager."; }
}
