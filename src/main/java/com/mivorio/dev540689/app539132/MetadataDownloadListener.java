package com.mivorio.dev540689.app539132;

final class MetadataDownloadListener implements MetadataDownloader.DownloadListener {
	final Radio145115 radio;
	final AudioItem item;
	
	MetadataDownloadListener(Radio145115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackInfo2 trackInfo) {
		Radio145115.onMetadataFetched(radio, item, trackInfo);
	}

	@Override
	public final void onDownloadError(String errorMessage, int type) {
		// Only error types -1 and -3 keep the message in radio.lastBadHtml. Other types are
		// ignored.
		switch (type) {
		case -1:
		case -3:
			radio.lastBadHtml = errorMessage;
			break;
		}
	}
}
