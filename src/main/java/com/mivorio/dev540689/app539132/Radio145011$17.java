package com.mivorio.dev540689.app539132;

final class Radio145011$17 implements Runnable {
	Radio145011$17(final Radio145011 activity, final AudioItem item) {
		radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearPendingTrack();
		radio.refreshTrackInfo();
		// Shows the same dialog as a successful lookup, but with only the item's title and
		// description. All lookup fields are cleared.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio145011 radio;
	final AudioItem item;
}
