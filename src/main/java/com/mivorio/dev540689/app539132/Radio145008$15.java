package com.mivorio.dev540689.app539132;

/**
 * Sends downloaded Shoutcast info, or the HTML from a failed download, back to the activity for
 * one item.
 */
final class Radio145008$15 implements ShoutcastInfoFetcher.DownloadListener {
	final Radio145008 radio;
	final AudioItem item;

    Radio145008$15(Radio145008 radio, AudioItem listener) {
        super();
        this.radio = radio;
        this.item = listener;
        return;
    }

    @Override
	public final void onInfoDownloaded(ShoutcastInfo result) {
    	radio.showTrackInfo(item, result);
    }

    @Override
	public final void onDownloadError(String html, int status) {
        // Only these two status codes keep the HTML. Any other error leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
