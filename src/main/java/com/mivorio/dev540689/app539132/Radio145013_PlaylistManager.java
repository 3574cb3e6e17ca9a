/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * onHandleIntent picks the branch by intent action. Loading reads a cached file through a
 * PlaylistLoader and checks its age. Expanding builds a playlist from four string-array resources
 * through a PlaylistExpander. Saving writes a playlist back through a PlaylistLoader. Each status
 * change goes to a volatile field and to SharedPreferences, so static helpers such as getStatus
 * can read it from other components. A static field holds the playlist last loaded or expanded,
 * and expand and save read it, so one of those steps or setCurrentPlaylist must come first or they
 * report an error.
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
 * An {@link IntentService} subclass for handling load, expand and save requests
 * for playlists in a background thread.
 */
public class Radio145013_PlaylistManager extends IntentService {

	// Playlist last loaded, expanded or saved
	private static Playlist currentPlaylist;

	/**
	 * Latest status set by setStatus. It is volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;

	// For loading / saving cached playlist
	private volatile Playlist.PlaylistLoader loader;

	// For expanding a static playlist
	private volatile Playlist.PlaylistExpander expander;

	// Set when the client requests cancellation
	private volatile boolean cancelled;

	// Local broadcasts stay inside the app
	private LocalBroadcastManager broadcaster;

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public Radio145013_PlaylistManager() {
		super("Radio145013_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast helper and the not-loaded branch
		// depend on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so that destroying the service does not mark an
		// in-progress save as cancelled.
		if (status != CacheState.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check if we have a new intent to cancel the service
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches the running loader or expander at once instead of waiting behind the queued
			// work.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// The flag is never cleared, so later LOAD and EXPAND requests handled by this
				// same service instance also report as cancelled.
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

		// Calling super still queues the intent, so a CANCEL also arrives in onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param workIntent The Intent passed to startService()
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {

		if (workIntent != null) {

			final String action = workIntent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(CacheState.LOADING);

				final String filename = workIntent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms (24 hours) applies only when the extra is absent;
				// createLoadIntent always passes 0, which turns the age check off.
				long maxAgeMillisecs = workIntent.getLongExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				// A null or empty filename fails before any loader is created, with ERROR_LOADING
				// as the broadcast status.
				if (filename == null
						|| "".equals(filename)) {
					setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so even a load that
					// succeeded is reported as CANCELLED_LOADING when any of the three flags is
					// set.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(CacheState.EXPANDING);

				Playlist playlist = null;
				// The local copy shadows the static field, so this request works on one snapshot
				// even if the field is replaced meanwhile.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					final int filesResId = workIntent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = workIntent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& workIntent.getBooleanExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and folder; its
							// metadata is copied over before expand runs.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = currentPlaylist.description;
								this.expander.author = currentPlaylist.author;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								this.expander.genre = currentPlaylist.genre;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// After expansion only the expander's own flag is checked; the service-wide
					// cancelled flag was tested before expansion began.
					if (expander != null && expander.isCancelled()) {
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) { // Static playlist expanded
						setStatus(CacheState.EXPANDED);

						// AudioService receives the expanded playlist. The
						// static field is replaced only below.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the expanded playlist.
							Radio145013_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save
						if (saveAfterExpanding) {
							// Saving runs on this same thread and moves the status to SAVING, then
							// to SAVED or ERROR_SAVING, so after an expand with save the stored
							// status is no longer EXPANDED.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(CacheState.SAVING);

				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		// Each load replaces the loader field, which is the one onStartCommand and onDestroy
		// cancel.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					long age = now - loader.lastModified;
					// Example: with maxAge 86400000 and a file last modified 25 hours ago, age is
					// 90000000, which is greater than maxAge, so the status is STALE and null is
					// returned. A negative age (a file dated in the future) also counts as stale.
					// When maxAge is 0 or less the age check is skipped.
					if (maxAgeMillisecs > 0
							&& (age < 0
							|| age > maxAgeMillisecs)) {
						setStatus(CacheState.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(CacheState.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(CacheState.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}

		return playlist;

	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so every path that does not reach SAVED (null playlist, bad filename,
		// IOException) ends in ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {

			setStatus(CacheState.SAVING);
			// Replaces the loader field; onDestroy leaves it uncancelled while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(CacheState.SAVED);
					error = false;
					// SAVED is stored before the broadcast, so receivers that query getStatus
					// already see it.
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(CacheState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(CacheState status) {
		this.status = status;
		// Persisting the status lets the static helpers answer from any component without a
		// running instance.
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, CacheState status) {
		// The preferences file is named by the action prefix without its trailing dot; getStatus
		// builds the same name, and the two must stay in step.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored value is current
				// before any following broadcast is sent.
				editor.commit();
			}
		}
	}

	static CacheState getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		CacheState result = CacheState.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored name must match a CacheState constant, otherwise valueOf throws
				// IllegalArgumentException.
				result = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == CacheState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		CacheState status = getStatus(context);
		return status == CacheState.LOADING
				|| status == CacheState.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		CacheState status = getStatus(context);
		return status == CacheState.SAVING
				|| status == CacheState.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Radio145013_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No maximum age: the cached playlist is never treated as stale
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is updated before sending, so receivers read the loaded playlist
		// through getCurrentPlaylist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set it first.
		broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		// The trailing dot lets action and broadcast names be appended directly; persistStatus and
		// getStatus strip it for the preferences name.
		return "com.mivorio.dev540689.app539132" + ".Radio145013.PlaylistManager.";
	}
}
