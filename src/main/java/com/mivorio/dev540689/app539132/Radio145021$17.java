package com.mivorio.dev540689.app539132;

final class Radio145021$17 implements Runnable {
	final Radio145021 radio;
	final AudioItem item;

	Radio145021$17(final Radio145021 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description. Unlike the listener path,
		// updateNowPlaying runs here before the fields are set.
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.gettingTrackItem = null;
		radio.updateNowPlaying();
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
