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
	public final void onError(String html, int trackId) {
		// Only trackId -3 and -1 record the response. Any other value is ignored.
		if (trackId == MetadataFetchTask.HTTP_ERROR || trackId == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResolved(ShoutcastInfo streamInfo) {
		radio.onTrackInfoLoaded(item, streamInfo);
	}

}
