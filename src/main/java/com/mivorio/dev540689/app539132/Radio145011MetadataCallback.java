/*
 * Receives the metadata fetch result for one audio item and hands it to the Radio145011 activity
 * for display.
 */
package com.mivorio.dev540689.app539132;

final class Radio145011MetadataCallback implements MetadataFetchTask.DownloadListener {
	Radio145011MetadataCallback(final Radio145011 activity, final AudioItem item) {
		radio = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Other codes are ignored; for these two the url argument is stored.
		if ((code == MetadataFetchTask.HTTP_ERROR) || (code == MetadataFetchTask.NOT_A_STATUS_PAGE)) {
			// Keep the response for these failure codes
			radio.lastBadHtml = url;
		}
	}

	final Radio145011 radio;
	final AudioItem item;
}
