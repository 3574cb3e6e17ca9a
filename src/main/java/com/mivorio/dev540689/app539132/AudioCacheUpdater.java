package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the entry in that cache's map (the registered one, else the
 * one in its file) is marked cached and DOWNLOADED and the map is written back. Broadcasts SAVED
 * or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev540689.app539132.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev540689.app539132.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev540689.app539132.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev540689.app539132.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev540689.app539132.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && cacheName != null && cacheName.length() > 0
                && cacheName.indexOf(File.separatorChar) < 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(cacheName);
                AudioCacheMap map = AudioCacheService.getMap(cacheName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultMapSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultMapSize(), null);
                }
                map.setFileName(key, new File(path).getName());
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(file);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
