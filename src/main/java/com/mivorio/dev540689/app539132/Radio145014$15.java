/*
 * Download listener bound to one Radio145014 and one AudioItem. It passes a resolved stream status
 * to onTrackInfoLoaded for that item, and records the failing URL in lastBadUrl for two of the
 * error codes.
 */
package com.mivorio.dev540689.app539132;

final class Radio145014$15 implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Radio145014 radio;
    final /* synthetic */ AudioItem item;

    Radio145014$15(Radio145014 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo signal) {
        this.radio.onTrackInfoLoaded(this.item, signal);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the message. Any other code leaves lastBadUrl unchanged.
        switch (code) {
            case MetadataFetchTask.HTTP_ERROR:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                this.radio.lastBadUrl = url;
                break;
        }
    }
}
