/*
 * Keeps one audio cache map as the current one, starts downloads of source paths into it and hands
 * saving and loading of maps to the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services. Work is started by intents to onStartCommand or by calls through the binder, and
 * results come back as local broadcasts to four inner receivers. The receivers update item states
 * in the map, then re-broadcast the outcome under this service's own actions. Saves and loads are
 * keyed by a cache name that moves between the service and the other services only as an intent
 * extra, while the maps themselves are shared through a static name-to-map registry. onCreate must
 * run before any intent or broadcast is handled, because it sets the broadcast manager, the status
 * listener and the receivers that everything else relies on.
 */
package com.mivorio.dev540689.app539132;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance fields hold the state of the running service, while cacheMaps is static and outlives
 * the instance, so a map registered by startSaver or switchCache stays reachable by name after
 * onDestroy.
 */
public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * The map that every accessor, download and receiver acts on; it becomes null in onDestroy,
     * after which the accessors return their defaults instead of delegating.
     */
    private AudioCacheMap currentMap;
    /**
     * Name of the cache file the saver is writing; startSaver refuses a second save of this name,
     * and the saver receiver accepts results only for it, resetting it to "" on SAVED, CANCELLED
     * or ERROR.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading; startLoader skips a repeat request for it, and
     * loader results other than a merge are matched against it before it is cleared.
     */
    private String loadingFilename;
    /**
     * Name of the cache the current map belongs to; it is the fallback file name for SAVE_CACHE
     * and LOAD_CACHE, the name saveIfModified writes to, and the tag put on every download so
     * results can be matched to it later.
     */
    private String currentCacheName = "";
    /**
     * A load waiting for the saver: when it is non-empty after any saver result, the loader is
     * started for it and it is cleared, and startLoader also clears it when it starts that same
     * name.
     */
    private String pendingLoadName = "";
    /**
     * The four receivers are created and registered in onCreate only while null and are
     * unregistered and set back to null in onDestroy, so each is registered at most once at a
     * time.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastModified and lastSaved form the dirty check. Any status change stamps lastModified; only
     * a confirmed SAVED for the tracked file stamps lastSaved, with the time that save started. A
     * change at 1000 ms followed by a save started at 1200 ms reads as unmodified until the next
     * change; a change at 1300 ms, before the save is confirmed, still reads as modified.
     */
    private long lastModified;
    private long lastSaved;
    /**
     * Stamped by startSaver just before the saver starts; the saver receiver copies it into
     * lastSaved only on a SAVED for the file being tracked.
     */
    private long saveStartedAt;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates all edit one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads holding the foreground notification: showForegroundNotification adds one
     * per download, and each completion, cancel or error that belongs to the current cache or is
     * pending takes one off. At zero or below it is clamped to 0, the cache is saved if modified
     * and the foreground state ends.
     */
    private int activeDownloads;
    /**
     * Source paths of downloads in flight, kept as a set so repeated adds of one path leave a
     * single entry; every removal sets it back to null once it is empty, so readers must check for
     * null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; every broadcast, registration and unregistration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra receiver of status changes; broadcastListener calls it after the broadcast,
     * and only when it is non-null.
     */
    private StatusListener listener;
    /**
     * Static registry of maps by cache name, created on first registerMap. ConcurrentHashMap takes
     * neither null keys nor null values, which is why registerMap removes the entry for a null map
     * rather than putting it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Attached as mapCallback to every map this service creates or adopts, so the result of a
     * map's own file deletion comes back here as a DELETED broadcast or as an error message naming
     * the target path.
     */
    private AudioCacheMap.MapCallback mapListener = new AudioCacheMap.MapCallback() {
        @Override
        public void onFileDeleted(String sourcePath, String targetPath, boolean success) {
            if (success) {
                broadcastDeleted(sourcePath, targetPath);
            } else {
                broadcastErrorMessage(sourcePath, getString(R.string.unable_to_delete_file, targetPath));
            }
        }
    };
    /**
     * Installed as the statusListener of the current map; every status change it gets marks the
     * cache as modified and goes out as a STATUS_CHANGE broadcast that carries the state name and
     * the source path.
     */
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public void onStatusChanged(String sourcePath, CacheItem.CacheState status) {
            // Stamping here is what makes isModified true after any state change, and it is what
            // lets saveIfModified and ONLY_IF_CHANGED saves go ahead.
            lastModified = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.FILE", sourcePath);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(sourcePath, status);
            }
        }
    };

    /**
     * Gives the service a map of getDefaultMapSize() entries, so the accessors work before
     * onCreate. onCreate replaces it only when it is null or EMPTY.
     */
    public AudioCacheService() {
        super();
        // Field initializers run before this body, so mapListener is already set; the status
        // listener is attached later in onCreate, once the broadcast manager exists.
        currentMap = new AudioCacheMap(getDefaultMapSize(), mapListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first: the status listener and the receiver registrations below both use
        // the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; the id "audio_cache" must match
        // the channel id given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // set up a notification channel for Android 8 or later
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", description, importance);
            // Together with low importance, this keeps the download notification quiet: hidden on
            // the lock screen, with no badge, light or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map from the constructor is kept as it is; only a missing map or the shared EMPTY
        // instance is replaced with a fresh one.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultMapSize(), mapListener);
        }
        // Without this, status changes in the map would neither stamp lastModified nor reach any
        // broadcast.
        currentMap.statusListener = broadcastListener;
        // Register for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // These are exactly the five actions that FileDownloaderReceiver tells apart; an
            // action missing here would never reach it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev540689.app539132.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev540689.app539132.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev540689.app539132.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app539132.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" means no save is in flight, so the first startSaver for any
                // non-empty name goes ahead.
                savingFilename = "";
            }
        }
        // Register for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from "" means no load is in flight, so the first startLoader for any
                // non-empty name goes ahead.
                loadingFilename = "";
            }
        }
        // Register for AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which this service starts for downloads whose tag
            // names a cache other than the current one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev540689.app539132.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev540689.app539132.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name; if both are empty,
            // the name stays empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            // With ONLY_IF_CHANGED the save runs only when lastModified is past lastSaved: a
            // change at 1000 ms after a save recorded at 1200 ms is skipped, and a change at 1300
            // ms is saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev540689.app539132.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            // startLoader ignores an empty name and a name that is already being loaded.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev540689.app539132.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
            // Sent on to the downloader; it comes back in the DOWNLOADED extras and is fired there
            // when AUTOPLAY is true.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev540689.app539132.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
            deleteCache(fromUri);
		}
        return START_NOT_STICKY;
    }

    /**
     * Creates the set on first use, because every removal elsewhere sets it back to null when it
     * empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each call raises the download count that the receivers later lower; reusing one notification
     * id means repeated calls update the single notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentCacheName, so with no name selected startSaver drops the request even
     * when the map has changes.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentCacheName, currentMap);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * The saver intent carries only the file name, so the map is put in the static registry under
     * that name first, where getMap can reach it by that name. saveStartedAt is stamped before the
     * start, so a change made while the save runs still counts as modified afterwards.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartedAt = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The loader is started as a plain service, not a foreground one; loadingFilename is set
     * before the start so a second request for the same name is dropped until a result clears it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadName)) {
                // pending load satisfied
                pendingLoadName = "";
            }
        }
    }

    /**
     * Records in the private preferences "AudioCacheService" that a cache file is gone, under the
     * key "notfound_" plus the name; loadAndMerge reads this flag and never loads a name that
     * carries it, and apply writes it in the background.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the name and a non-null one replaces any earlier map under it; null or
     * empty names are ignored.
     */
    public static void registerMap(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheName, map);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(cacheName);
            }
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map; the result is
     * handled in AudioCacheLoaderReceiver under MERGE_AND_DELETE. Names marked not found and the
     * current name are skipped, so a merged and deleted file is not loaded again.
     */
    public final void loadAndMerge(String cacheName) {
        if (cacheName.length() > 0) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + cacheName, false);
                }
            }
            if (!notFound && !cacheName.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.FILENAME", cacheName);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map, an empty map becomes current, is registered at once so later lookups
     * by name find it, and the loader is started. With a registered map, it adopts this service's
     * callbacks and, for a fast switch, takes in the entries of the old current map before
     * replacing it. Both paths end by renaming the current cache.
     */
    private void switchCache(String cacheName, boolean fastSwitch) {
        AudioCacheMap newMap = getMap(cacheName);
        if (newMap == null) {
            currentMap = new AudioCacheMap(getDefaultMapSize(), mapListener);
            currentMap.statusListener = broadcastListener;
            // Register map for reuse even before it's finished loading
            registerMap(cacheName, currentMap);
            startLoader(cacheName);
        } else {
            newMap.mapCallback = mapListener;
            newMap.statusListener = broadcastListener;
            // Merging a map into itself is skipped; a slow switch drops the old map's entries,
            // because selectCache has already saved them under the old name.
            if (fastSwitch && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentCacheName = cacheName;
    }

    /**
     * Same name: nothing happens. No name yet: fast switch, so entries gathered before any name
     * was chosen carry into the new cache. Otherwise the current map is registered and saved under
     * the old name, then replaced without merging. With a null map, only the plain switch runs.
     */
    public final void selectCache(String cacheName) {
        if (cacheName.length() > 0) {
            if (currentMap != null) {
                if (cacheName.equals(currentCacheName)) {
                    return;
                } else if (currentCacheName == null || currentCacheName.length() <= 0) {
                    switchCache(cacheName, true);
                    return;
                }
                registerMap(currentCacheName, currentMap);
                saveCache(currentCacheName);
            }
            switchCache(cacheName, false);
        }
    }

    /**
     * Dirty check on the two timestamps; both start at 0, so a fresh service reads as unmodified
     * until the first status change.
     */
    private boolean isModified() {
        return lastModified > lastSaved;
    }

    /**
     * True only for a non-null path that is in the pending set; a null set means nothing is
     * pending.
     */
    final boolean isPending(String sourcePath) {
        return (pendingDownloads != null && sourcePath != null && pendingDownloads.contains(sourcePath));
    }

    /**
     * Shortcut for a plain download with no overwrite and no autoplay.
     */
    public final boolean download(String sourcePath) {
        return enqueueDownload(sourcePath, false, false, null);
    }

    /**
     * Built on first use, with the same channel id as the channel created in onCreate;
     * setOnlyAlertOnce keeps each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the path is already pending, when it is already cached and its file
     * exists, or when a download was started. It returns false for a null map, an empty path or a
     * disabled cache, and in those cases no state changes.
     */
    public final boolean enqueueDownload(String sourcePath, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(sourcePath)) {
            // already in progress
            return true;
        }
        if (currentMap != null && sourcePath != null && sourcePath.length() > 0) {
            // A cached flag whose file no longer exists falls through and downloads the file
            // again.
            if (!overwrite && currentMap.isCached(sourcePath)) {
                String path = currentMap.getPath(sourcePath);
                if (new File(path).exists()) {
                    currentMap.setStatus(sourcePath, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(sourcePath, path);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // Setting QUEUED goes through the status listener, so it also broadcasts and marks
                // the map modified.
                currentMap.setStatus(sourcePath, CacheItem.CacheState.QUEUED);
                // The map's name is used as a directory path and created with any missing parents;
                // the mkdirs result is not checked.
                File folder = new File(currentMap.getName());
                folder.mkdirs();
                String tempPath = currentMap.createTempPath(sourcePath);
                currentMap.setTempPath(sourcePath, tempPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", sourcePath);
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.TO_PATH", currentMap.getPath(sourcePath));
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", autoplay);
                // The download is tagged with the cache name as it is now, so a result that comes
                // after a cache switch can be told apart from one for the current cache and sent
                // to AudioCacheUpdater.
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloaderIntent.putExtra("com.mivorio.dev540689.app539132.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev540689.app539132.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Foreground starts before the downloader does, and the count goes up here, to be
                // matched by one decrement when the result arrives.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloaderIntent);
                // The path becomes pending only after the start; the DOWNLOADING receiver adds it
                // again, which the set treats as one entry.
                addPendingDownload(sourcePath);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED
     * broadcast, and that is where the state and the download count change.
     */
    public final void cancelDownload(String sourcePath) {
        if (currentMap != null && sourcePath != null && sourcePath.length() > 0) {
            CacheItem.CacheState state = currentMap.getStatus(sourcePath);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev540689.app539132.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", sourcePath);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }
	
	/**
	 * Returns true whenever the cache is enabled and the item is flagged as cached, even if its
	 * path is empty and nothing is done. An existing file is deleted in the background and the
	 * item is reset only on success; a file that is already gone is reset at once, with no DELETED
	 * broadcast.
	 */
	public final boolean deleteCache(final String sourcePath) {
        if (currentMap != null && sourcePath != null && sourcePath.length() > 0) {
		    if (CacheSettings.isCacheEnabled() && currentMap.isCached(sourcePath)) {
                final String path = currentMap.getPath(sourcePath);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									// Runs once the delete task reports back; it uses whatever map
									// is current at that moment.
									currentMap.setFlag(sourcePath, false);
									currentMap.setStatus(sourcePath, CacheItem.CacheState.READY);
									broadcastDeleted(sourcePath, path);
								} else {
									broadcastErrorMessage(sourcePath, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						currentMap.setFlag(sourcePath, false);
						currentMap.setStatus(sourcePath, CacheItem.CacheState.READY);
					}
				}
				return true;
            }
		}
		return false;
	}

    /**
     * Returns the name stored in the map, not currentCacheName, and "" after onDestroy.
     */
    public final String getCurrentName() {
        if (currentMap != null) {
            return currentMap.getName();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String sourcePath) {
        if (currentMap != null) {
            return currentMap.getItem(sourcePath);
        }
        return CacheItem.empty();
    }

    /**
     * These accessors delegate to the current map and return false, "" or nothing once onDestroy
     * has cleared it.
     */
    public final boolean hasItem(String sourcePath) {
        if (currentMap != null) {
            return currentMap.hasItem(sourcePath);
        }
        return false;
    }

    public final boolean isCached(String sourcePath) {
        if (currentMap != null) {
            return currentMap.isCached(sourcePath);
        }
        return false;
    }

    public final void setFlag(String sourcePath, boolean isCached) {
        if (currentMap != null) {
            currentMap.setFlag(sourcePath, isCached);
        }
    }

    /**
     * The size is an int in megabytes and is passed on as it is.
     */
    public final void setSize(String sourcePath, int sizeInMB) {
        if (currentMap != null) {
            currentMap.setSize(sourcePath, sizeInMB);
        }
    }

    public final void setStatus(String sourcePath, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(sourcePath, status);
        }
    }

    public final void setSizeAndStatus(String sourcePath, int sizeInMB, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(sourcePath, sizeInMB, status);
        }
    }

    public final String getPath(String sourcePath) {
        if (currentMap != null) {
            return currentMap.getPath(sourcePath);
        }
        return "";
    }

    public final String getTempPath(String sourcePath) {
        if (currentMap != null) {
            return currentMap.getTempPath(sourcePath);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Initial size given to every AudioCacheMap this service creates.
     */
    static int getDefaultMapSize() {
        return 1024;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles downloader results. A result is applied to the current map when its tag matches the
     * current cache name, or when the current map already holds the source path; otherwise it is
     * ignored, except that DOWNLOADED for another cache still goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current.
            boolean isCurrent = (cacheName != null && cacheName.equals(currentCacheName));
            if ("com.mivorio.dev540689.app539132.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourcePath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
                if (sourcePath != null && sourcePath.length() > 0 &&
                        (isCurrent || currentMap.hasItem(sourcePath))) {
                    String targetPath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.TO_PATH");
                    currentMap.setStatus(sourcePath, CacheItem.CacheState.DOWNLOADING);
                    // This also covers downloads that this instance did not enqueue, so their
                    // later results lower the count.
                    addPendingDownload(sourcePath);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", sourcePath);
                    broadcast.putExtra("com.mivorio.dev540689.app539132.extra.TO_PATH", targetPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev540689.app539132.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourcePath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
                if (sourcePath != null && sourcePath.length() > 0) {
                    if (isCurrent || currentMap.hasItem(sourcePath)) {
                        String targetPath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.TO_PATH");
                        currentMap.setFlag(sourcePath, true);
                        currentMap.setStatus(sourcePath, CacheItem.CacheState.DOWNLOADED);
                        boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // We should only execute this if the download is either current or pending
                        boolean execute = (isCurrent || isPending(sourcePath));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourcePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(sourcePath, targetPath);
                        if (execute) {
                            // With two downloads running the count goes 2, then 1 and then 0; only
                            // the last one saves the map and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // If the download is from a different cache, start the updater service for that cache.
                    if (!isCurrent) {
                        String targetPath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty()) {
                            if (sourcePath != null && !sourcePath.isEmpty()) {
                                if (targetPath != null && !targetPath.isEmpty()) {
                                    Intent updateIntent = new Intent("com.mivorio.dev540689.app539132.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All the downloader extras, autoplay and its
                                        // PendingIntent among them, are copied first; the three
                                        // below then set the cache name, KEY and PATH explicitly.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUDIO_CACHE_FILENAME", cacheName);
                                    updateIntent.putExtra("com.mivorio.dev540689.app539132.extra.KEY", sourcePath);
                                    updateIntent.putExtra("com.mivorio.dev540689.app539132.extra.PATH", targetPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev540689.app539132.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourcePath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
                if (sourcePath != null && sourcePath.length() > 0 &&
                        (isCurrent || currentMap.hasItem(sourcePath))) {
                    long progress = intent.getLongExtra("com.mivorio.dev540689.app539132.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev540689.app539132.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // The last '/' is looked for first and '\' only if there is none:
                        // "/music/a/song.mp3" shows as "song.mp3", and a path with neither shows
                        // whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileName = path.substring(slashIndex + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) totalBytes, (int) progress, false)
                                    .build();
                    // Notifying under the foreground id updates the one download notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev540689.app539132.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourcePath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
                if (sourcePath != null && sourcePath.length() > 0 &&
                        (isCurrent || currentMap.hasItem(sourcePath))) {
                    currentMap.setStatus(sourcePath, CacheItem.CacheState.CANCELLED);
                    // The count is only lowered for downloads that raised it, meaning those of the
                    // current cache or still pending, so a foreign cancel cannot stop another
                    // download's notification.
                    if (isCurrent || isPending(sourcePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourcePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev540689.app539132.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourcePath = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FROM_URI");
                if (sourcePath != null && sourcePath.length() > 0 &&
                        (isCurrent || currentMap.hasItem(sourcePath))) {
                    currentMap.setStatus(sourcePath, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                    // A non-empty message is sent as the FILE extra of the ERROR broadcast;
                    // without one, broadcastError sends FILE as "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(sourcePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourcePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast helpers below each send one action of this service with CATEGORY_DEFAULT,
     * carrying the cache name or the source and target paths.
     */
    final void broadcastLoaded(String cacheName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String cacheName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String sourcePath, String targetPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", sourcePath);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String sourcePath, String targetPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", sourcePath);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

	final void broadcastDeleted(String sourcePath, String targetPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", sourcePath);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage; the two differ only in their extras, and
     * this one carries no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String path, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FILE", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles saver results, but only for the file in savingFilename. Every outcome clears it, so
     * that name can be saved again, and then starts any waiting load; only SAVED moves lastSaved
     * forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time is used, not the time of confirmation, so changes made while
                    // the save ran still make isModified true.
                    lastSaved = saveStartedAt;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540689.app539132.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540689.app539132.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge result adopts the loaded map when one is registered under
     * that name, while a plain load is accepted only for the current cache name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge into the cache's own name is ignored.
                        if (cacheName.length() > 0 && !cacheName.equals(currentCacheName)) {
                            AudioCacheMap map = getMap(cacheName);
                            if (map != null) {
                                map.mapCallback = mapListener;
                                map.statusListener = broadcastListener;
                                // The loaded map absorbs the current entries, becomes current and
                                // is registered under the current name. Its file is then deleted,
                                // its name marked not found and its own registry entry dropped, so
                                // the merge is not repeated.
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentCacheName, currentMap);
                                File loadedFile = getFileStreamPath(cacheName);
                                String loadedFilePath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(new DeleteCallbackImpl(AudioCacheService.this, loadedFilePath)).execute(loadedFilePath);
                                }
                                markNotFound(AudioCacheService.this, cacheName);
                                if (cacheName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(cacheName);
                                }
                                // The merged map has not been written under the current name yet,
                                // so it is marked as modified.
                                lastModified = System.currentTimeMillis();
                                broadcastLoaded(cacheName);
                            }
                        }
                    } else {
                        if (cacheName.equals(currentCacheName)) {
                            // A fast switch takes in any entries the placeholder map gathered
                            // while the load ran, if the registry holds a different map by now.
                            switchCache(cacheName, true);
                            if (cacheName.equals(pendingLoadName)) {
                                // pending load satisfied
                                pendingLoadName = "";
                            }
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                if (cacheName != null && cacheName.equals(loadingFilename)) {
                    broadcastCancelled(cacheName);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is recorded so that loadAndMerge does not try it
                    // again.
                    markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped without a broadcast; only a failing plain load for
                // the file being loaded reports an error.
                if (!mergeAndDelete) {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater for downloads tagged with another cache. Autoplay fires
     * on SAVED, and the download count changes only for keys that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.PATH");
                    boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending key the path leaves the set and the count drops, with the same
                    // save and stop at zero as in the downloader receiver; keys that are not
                    // pending only get the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.KEY");
                // Only pending keys matter here; a cancel for any other key is ignored and nothing
                // is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.KEY");
                // Errors are handled like cancels: a pending key is released and counted down,
                // with no error broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
