package com.mivorio.dev540689.app539132;

/**
 * Told by AudioCacheMap whenever an entry changes (state, cached flag or size).
 */
public interface StatusListener {
    void onStatusChanged(String sourcePath, CacheItem.CacheState status);
}
