package com.mivorio.dev540689.app539132;

// receives the results of the shoutcast metadata download
final class Radio145022$15 implements ShoutcastMetadataTask.DownloadListener {

	/**
	 * Failure codes other than these two are ignored and lastBadHtml keeps its previous value.
	 */
	private final Radio145022 radio;
	private final AudioItem item;

	Radio145022$15(Radio145022 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onFailure(String result, int statusCode) {
		// keep the response for these failure codes
		if ((statusCode == -3)
				|| (statusCode == -1)) {
			radio.lastBadHtml = result;
		}
	}

}
