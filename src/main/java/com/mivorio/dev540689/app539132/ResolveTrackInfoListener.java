/*
 * Receives the outcome of a metadata fetch for one item: a result is shown through
 * radio.showTrackInfo, HTTP_ERROR or NOT_A_STATUS_PAGE record the URL in radio.lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev540689.app539132;

final class ResolveTrackInfoListener implements MetadataFetchTask.DownloadListener {
    @Override
    public final void onResolved(ShoutcastInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) radio.lastBadHtml = url;
    }

    ResolveTrackInfoListener(Radio145004 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio145004     radio;
    final AudioItem item;

}
