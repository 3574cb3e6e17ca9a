/*
 * States of a cache entry's load, expand and save steps, with cancelled and error outcomes.
 */
package com.mivorio.dev540689.app539132;

public enum CacheState {
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    CANCELLED_SAVING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    UNKNOWN,
}
