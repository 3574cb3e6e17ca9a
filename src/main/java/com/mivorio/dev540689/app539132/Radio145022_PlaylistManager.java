/*
 * Runs playlist load, expand and save requests in the background and reports each outcome by local
 * broadcast. It also stores its progress as a CacheState in private SharedPreferences, which other
 * components read through the static getStatus helpers. onHandleIntent handles requests one at a
 * time on the worker thread, while CANCEL takes effect at once in onStartCommand on the main
 * thread by setting the cancelled flag and cancelling the current loader and expander. The static
 * sharedPlaylist is the hand-off point: a load or expand stores its result there just before
 * broadcasting, an expand reads its source from it, and a save writes it out, so receivers get
 * only a filename or id and then call getSharedPlaylist.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio145022_PlaylistManager extends IntentService
{

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread; each load or save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL request and not cleared for the rest of this instance, so any LOAD or
	 * EXPAND still handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus value; broadcastNotLoaded and broadcastError copy its name into
	 * EXTRA_STATUS, and onDestroy reads it.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Radio145022_PlaylistManager()
	{
		super("Radio145022_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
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
		// A loader that is writing a file during a SAVING status is left alone so the save can
		// finish; otherwise a loader that is still loading or saving is marked CANCELLED.
		if (status != CacheState.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent takes intents one at a time, so there
			// it would only run after the current load or expand had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(CacheState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the staleness check in loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if (filename != null && !"".equals(filename))
				{
					final Playlist loaded = loadPlaylist(filename, maxAge);
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
							&& expander.isCancelled()))
					{
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded != null)
					{
						broadcastLoaded(filename, loaded);
					}
					else
					{
						// Status may be NOT_FOUND, STALE or ERROR_LOADING; the
						// receiver gets it in EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}
				else
				{
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(CacheState.EXPANDING);
				// Read once into a local so the whole expansion uses one source even if
				// setSharedPlaylist replaces the field meanwhile.
				final Playlist source = sharedPlaylist;
				Playlist expanded = null;
				if (source != null)
				{
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set the save still runs
					// and savePlaylist reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expand runs so a CANCEL handled in
							// onStartCommand can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.folder = source.folder;
								expander.baseUrl = source.baseUrl;
								expander.artist = source.artist;
								expander.artwork = source.artwork;
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (expanded != null)
					{
						setStatus(CacheState.EXPANDED);
						// AudioService gets the expanded playlist, before broadcastExpanded replaces
						// sharedPlaylist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							broadcastExpanded(expanded);
						}
						// The save runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, source.id);
					}
				}
				else
				{
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(CacheState.SAVING);
				// A null shared playlist or a null or empty filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends FRESH; otherwise it returns null with STALE,
	 * ERROR_LOADING or NOT_FOUND, or leaves LOADING when the loader was cancelled without failing,
	 * which the caller then reports as a cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count towards the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.lastModified;
					// With maxAge of one day (86,400,000 ms), a file last modified 90,000,000 ms
					// ago is STALE, as is one with a future timestamp (negative age); maxAge 0
					// skips the test.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(CacheState.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(CacheState.FRESH);
						// AudioService gets the playlist before broadcastLoaded stores it in
						// sharedPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(CacheState.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(CacheState.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes through a new PlaylistLoader that wraps the playlist and replaces the loader field,
	 * so onDestroy and CANCEL act on it; success ends SAVED with a PLAYLIST_SAVED broadcast, and
	 * rejected input or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(CacheState.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(CacheState.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(CacheState status)
	{
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	private void putStatusPref(String key, CacheState value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static CacheState getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been written.
		CacheState value = CacheState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			value = CacheState.valueOf(prefs.getString(STATUS_PREF, CacheState.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == CacheState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		CacheState status = getStatus(context);
		return status == CacheState.LOADING || status == CacheState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		CacheState status = getStatus(context);
		return status == CacheState.SAVING || status == CacheState.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Max age 0 means the cached file is accepted whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio145022_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		// Every broadcast uses ACTION_PREFIX plus a "broadcast." name and goes through
		// LocalBroadcastManager, so only receivers in this app's process get it.
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist loaded)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so a receiver calling getSharedPlaylist on receipt finds this
		// playlist.
		sharedPlaylist = loaded;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist expanded)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = expanded;
		intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Load and save errors pass a filename and expand errors pass the source id, so a receiver
		// tells them apart by which extra is present.
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Lets receivers build the broadcast action names without the private constant.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
	 * these constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID";

}
