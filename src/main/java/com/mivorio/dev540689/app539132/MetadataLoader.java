package com.mivorio.dev540689.app539132;

/**
 * The bound audio cache as the screens hold it while connected (AudioCacheService implements it);
 * a screen drops its reference when the cache service disconnects.
 */
public interface MetadataLoader {
}
