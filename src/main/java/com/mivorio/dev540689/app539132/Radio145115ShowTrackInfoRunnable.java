package com.mivorio.dev540689.app539132;

final class Radio145115ShowTrackInfoRunnable implements Runnable {
	final Radio145115 radio;
	final AudioItem item;
	
	Radio145115ShowTrackInfoRunnable(Radio145115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		// Unlike TrackInfoCallback, the pending item is cleared before the fields are filled. Only the
		// item's title and description are shown.
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
