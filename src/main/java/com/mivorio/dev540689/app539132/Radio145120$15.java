/*
 * Passes the outcome of a metadata fetch for one audio item back to its Radio145120. A resolved
 * ShoutcastInfo goes to onTrackInfoReady with that item, an HTTP_ERROR or NOT_A_STATUS_PAGE
 * failure records the URL in lastBadHtml, and any other error code is ignored.
 */
package com.mivorio.dev540689.app539132;

final class Radio145120$15 implements MetadataFetchTask.DownloadListener {
    final Radio145120 radio; final AudioItem item;

    Radio145120$15(Radio145120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        this.radio.onTrackInfoReady(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            this.radio.lastBadHtml = url;
        }
    }
}
