package com.mivorio.dev540689.app539132;

import android.os.Environment;

import java.io.File;

/**
 * Whether the offline cache may be used. The cache folder lives on shared storage, so caching is
 * on only while that storage is mounted; queued downloads are started again automatically only
 * while the storage also has room for them.
 */
public final class CacheSettings {

    /**
     * Free space below which queued downloads are left waiting.
     */
    static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        if (!isCacheEnabled()) {
            return false;
        }
        File storage = Environment.getExternalStorageDirectory();
        return storage != null && storage.getUsableSpace() >= MIN_FREE_BYTES;
    }
}
