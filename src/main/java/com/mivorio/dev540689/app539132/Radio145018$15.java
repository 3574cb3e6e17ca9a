/*
 * Relays the metadata fetch result for one AudioItem to the Radio145018 instance, passing resolved
 * info to showTrackInfo with that item.
 */
package com.mivorio.dev540689.app539132;

final class Radio145018$15
    implements MetadataFetchTask.DownloadListener {
    final Radio145018 outer;
    final AudioItem audioItem;

    Radio145018$15(Radio145018        param,
                     AudioItem audioItem) {
        outer = param;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        outer.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the URL in lastBadHtml; any other code is dropped.
        if (code == MetadataFetchTask.HTTP_ERROR
            || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            outer.lastBadHtml = url;
        }
    }
}
