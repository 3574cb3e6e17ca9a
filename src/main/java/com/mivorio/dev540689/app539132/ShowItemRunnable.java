package com.mivorio.dev540689.app539132;

final class ShowItemRunnable
		implements
			Runnable {
	final Radio145016 radio;

	final AudioItem item;

	ShowItemRunnable(Radio145016 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same fields as ItemInfoListener with no fetched info, but here pendingTrackItem is cleared
	 * before the fields are filled.
	 */
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
