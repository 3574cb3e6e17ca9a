package com.mivorio.dev540689.app539132;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Radio145115 radio;
	final AudioItem item;
	
	MetadataDownloadListener(Radio145115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo trackInfo) {
		radio.onMetadataFetched(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -1 and -3 keep the url in radio.lastBadHtml. Other codes are
		// ignored.
		switch (code) {
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		case MetadataFetchTask.HTTP_ERROR:
			radio.lastBadHtml = url;
			break;
		}
	}
}
