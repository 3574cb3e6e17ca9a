/*
 * Passes a metadata fetch result back to the radio activity with its item; an HTTP error or a page
 * that is not a status page records the failing URL in lastBadHtml instead.
 */
package com.mivorio.dev540689.app539132;

final class MetadataListener implements MetadataFetchTask.DownloadListener {
    final Radio145118 radio;
    final AudioItem item;

    MetadataListener(Radio145118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo meta) {
        radio.onTrackInfoReady(item, meta);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataFetchTask.HTTP_ERROR
                || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            radio.lastBadHtml = url;
        }
    }
}
