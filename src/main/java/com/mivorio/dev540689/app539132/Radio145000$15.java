/*
 * Listens for a metadata fetch about one audio item: a resolved result is passed with the item to
 * outer.showTrackInfo, and an HTTP or not-a-status-page error stores the failing url in
 * outer.lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145000$15 implements MetadataFetchTask.DownloadListener {
    final Radio145000 outer;
    final AudioItem item;

    Radio145000$15(Radio145000 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Error codes other than these two are ignored.
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            outer.lastBadHtml = url;
        }
    }
}
