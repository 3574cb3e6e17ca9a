package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * folder, then broadcasts SAVED or ERROR with the FILENAME. Started as a foreground service, so
 * it shows the cache notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev540689.app539132.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = BROADCAST_ERROR;
        if (map != null && filename.indexOf(File.separatorChar) < 0) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * The quiet notification the cache's foreground services show, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
