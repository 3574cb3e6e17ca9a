/*
 * Routes the outcome of a metadata fetch for one item to the owning Radio145030: a resolved
 * ShoutcastInfo is shown through showTrackInfo with that item, and an HTTP_ERROR or
 * NOT_A_STATUS_PAGE failure keeps the reported string in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145030ResolveTrackListener implements MetadataFetchTask.DownloadListener {
    final Radio145030 owner;
    final AudioItem item;

    Radio145030ResolveTrackListener(Radio145030 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; other errors are
        // ignored.
        if ((code == MetadataFetchTask.HTTP_ERROR) || (code == MetadataFetchTask.NOT_A_STATUS_PAGE)) {
            this.owner.lastBadHtml = url;
        }
    }
}
