package com.mivorio.dev540689.app539132;

/** Receives the stream info for a track and remembers the last bad response. */
final class Radio145031_DownloadCallback implements MetadataFetchTask.DownloadListener  {
	
	final Radio145031 radio;

	final AudioItem item;

	Radio145031_DownloadCallback(Radio145031 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url. Any other value is ignored.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			radio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResolved(ShoutcastInfo streamInfo) {
		radio.onTrackInfoLoaded(item, streamInfo);
	}

}
