package com.mivorio.dev540689.app539132;

/**
 * One entry of the audio cache: what is known about a source URI's local copy. The map hands out
 * copies, so reading an item never races with the service updating the entry.
 */
public final class CacheItem {

    /**
     * Download states (NONE to ERROR) and the playback states the screens mirror onto the entry
     * of the item being played.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING,
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the local copy inside the cache folder; AudioCacheService.getPath(fileName) gives
     * its full path.
     */
    public String fileName = "";
    /**
     * Set once the file is complete in the cache folder, cleared when it is deleted.
     */
    public boolean cached;
    int size;
    String tempPath = "";

    /**
     * A fresh entry: state NONE, no file, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.size = size;
        item.tempPath = tempPath;
        return item;
    }
}
