/*
 * Listener for a metadata fetch of one AudioItem. Resolved info goes to radio.loadTrackInfo; on
 * HTTP_ERROR or NOT_A_STATUS_PAGE the URL is kept in lastBad7Html.
 */
package com.mivorio.dev540689.app539132;

final class Radio145019$15
        implements MetadataFetchTask.DownloadListener {
    final Radio145019 radio;

    Radio145019$15(Radio145019 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo) {
        radio.loadTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
            radio.lastBad7Html = url;
    }

    final AudioItem item;

}
