/*
 * Runs on the IntentService's worker thread, one request at a time, and sends exactly one local
 * broadcast for each non-null intent. The result starts as ERROR and only moves to FILE_NOT_FOUND
 * or LOADED as checks pass, so every path ends at the same send.
 */
package com.mivorio.dev540689.app539132;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's files folder and registers it with
 * AudioCacheService under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev540689.app539132.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev540689.app539132.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev540689.app539132.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        // A name with a separator is refused here because getFileStreamPath throws for one; a null
        // or empty name also leaves ERROR.
        if (filename != null && filename.length() > 0 && filename.indexOf(File.separatorChar) < 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // The whole file is read before registerMap runs, so a failed read registers
                    // nothing. The map's capacity is the default size, not whatever the file held.
                    AudioCacheService.registerMap(filename,
                            AudioCacheMap.readFrom(file, AudioCacheService.getDefaultMapSize()));
                    result = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed back, false when absent, and FILENAME may be null on ERROR.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
