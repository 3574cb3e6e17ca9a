package com.mivorio.dev540689.app539132;

/**
 * Told, on the main thread, the tags that AssetInfoTask or StreamInfoTask read.
 */
public interface TrackInfoListener {

    /**
     * @param info the file's tags, or null when it has none (or could not be read): the screen
     *             then shows the item's own title and description only.
     */
    void onTrackInfo(TrackInfo info);
}
