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
	public final void onError(String errorMessage, int type) {
		// Only error types -1 and -3 keep the message in radio.lastBadHtml. Other types are
		// ignored.
		switch (type) {
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		case MetadataFetchTask.HTTP_ERROR:
			radio.lastBadHtml = errorMessage;
			break;
		}
	}
}
