/*
 * Listener tying a metadata fetch to one Radio145021 and AudioItem. Resolved Shoutcast info goes
 * to showTrackInfo for that item. On HTTP_ERROR or NOT_A_STATUS_PAGE the URL is stored in
 * lastBadHtml, and other error codes are ignored.
 */
package com.mivorio.dev540689.app539132;

final class Radio145021$15 implements MetadataFetchTask.DownloadListener {
	final Radio145021 radio;
	final AudioItem item;

	Radio145021$15(final Radio145021 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			radio.lastBadHtml = url;
	}
}
