/*
 * Listens for a metadata fetch for one AudioItem. On success it hands the info to
 * radio.showTrackInfo. An HTTP error or a non-status-page result stores the URL in
 * radio.lastBadUrl, and other error codes are ignored.
 */
package com.mivorio.dev540689.app539132;

// Anonymous class
final class Radio145123$15 implements MetadataFetchTask.DownloadListener {
	final Radio145123 radio;
	final AudioItem item;
	
	Radio145123$15(final Radio145123 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			radio.lastBadUrl = url;
		}
		return;
	}
};
