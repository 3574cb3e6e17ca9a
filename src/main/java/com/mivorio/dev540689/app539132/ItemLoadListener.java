package com.mivorio.dev540689.app539132;

final class ItemLoadListener
		implements
			MetadataFetchTask.DownloadListener {
	final Radio145016 radio;
	final AudioItem item;

	ItemLoadListener(Radio145016 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		this.radio.onTrackInfoFetched(this.item,
				shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url; any other code leaves lastBadHtml as it was.
		if ((MetadataFetchTask.HTTP_ERROR == code) || (MetadataFetchTask.NOT_A_STATUS_PAGE == code)) {
			this.radio.lastBadHtml = url;
		}
	}
}
