package com.mivorio.dev540689.app539132;

/**
 * Defines how audio is played.
 */
enum PlaybackMode {
    /**
     * Ordinals follow declaration order; reordering changes ordinal() and compareTo() results.
     */
    STREAM,
    DOWNLOAD_AND_PLAY
}
