/*
 * Metadata listener that passes a resolved ShoutcastInfo, together with its item, to
 * onTrackInfoLoaded. On HTTP_ERROR or NOT_A_STATUS_PAGE it records the failing url in lastBadHtml;
 * any other error code is ignored.
 */
package com.mivorio.dev540689.app539132;

final class Radio145006_ResolveListener implements MetadataFetchTask.DownloadListener {
    private final Radio145006 radio;
    private final AudioItem item;

    Radio145006_ResolveListener(Radio145006 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo si) {
        radio.onTrackInfoLoaded(this.item, si);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataFetchTask.HTTP_ERROR:
                radio.lastBadHtml = url;
                break;
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                radio.lastBadHtml = url;
                break;
        }
    }
}
