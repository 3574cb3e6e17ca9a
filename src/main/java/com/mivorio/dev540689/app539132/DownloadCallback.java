/*
 * Handles the outcome of a metadata fetch for one audio item. A resolved result goes to the radio
 * screen for display. An HTTP error or a non-status page stores the failing URL in lastBadHtml,
 * and other error codes are ignored.
 */
package com.mivorio.dev540689.app539132;

final class DownloadCallback implements MetadataFetchTask.DownloadListener {
	final Radio145008 radio;
	final AudioItem item;

    DownloadCallback(Radio145008 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
        return;
    }

    @Override
	public final void onResolved(ShoutcastInfo result) {
    	radio.showTrackInfo(item, result);
    }

    @Override
	public final void onError(String url, int code) {
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            radio.lastBadHtml = url;
        }
    }
}
