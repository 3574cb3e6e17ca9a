/*
 * Handles the outcome of a MetadataFetchTask for one item. A resolved ShoutcastInfo goes to
 * radio.showTrackInfo together with that item, while an error at most records the url in
 * lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Radio145122 radio;
    final AudioItem item;

    TrackDownloadListener(Radio145122 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only status codes -3 and -1 keep the url. All other codes are ignored.
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            radio.lastBadHtml = url;
        }
    }
}
