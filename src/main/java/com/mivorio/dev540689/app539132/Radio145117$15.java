/*
 * Receives the metadata fetch result for one audio item: a resolved ShoutcastInfo is passed to the
 * Radio145117 screen, and an HTTP error or a non-status page stores the failed URL in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145117$15 implements MetadataFetchTask.DownloadListener {
	final Radio145117 radio;
	final AudioItem item;

	Radio145117$15(Radio145117 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Other error codes are ignored.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			radio.lastBadHtml = url;
	}
}
