/*
 * Receives the outcome of a metadata fetch for one item. On success it hands the item and its info
 * to the radio. On an HTTP error or a non-status-page result it records the URL in lastBadHtml,
 * and it ignores any other code.
 */
package com.mivorio.dev540689.app539132;

/**
 * A simple class handling the completion of a download attempt.
 */
final class Radio145017$15 implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Radio145017 radio;

	Radio145017$15(Radio145017 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		radio.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			radio.lastBadHtml = url;
		}
	}
}
