package com.mivorio.dev540689.app539132;

// receives the results of the shoutcast metadata download
final class Radio145022StreamInfoListener implements MetadataFetchTask.DownloadListener {

	/**
	 * Failure codes other than these two are ignored and lastBadHtml keeps its previous value.
	 */
	private final Radio145022 radio;
	private final AudioItem item;

	Radio145022StreamInfoListener(Radio145022 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// keep the response for these failure codes
		if ((code == MetadataFetchTask.HTTP_ERROR)
				|| (code == MetadataFetchTask.NOT_A_STATUS_PAGE)) {
			radio.lastBadHtml = url;
		}
	}

}
