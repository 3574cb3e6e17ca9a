package com.mivorio.dev540689.app539132;

// shows only the item's title and description as track info
final class Radio145022$17 implements Runnable {

	private final Radio145022 radio;
	private final AudioItem item;

	Radio145022$17(Radio145022 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike onTrackInfoLoaded, the dialog is prepared before the fields are set. Artist,
		// album, year and shoutcast are cleared so earlier track values are not shown.
		radio.removeDialog(3);
		radio.resetTrackInfoView();
		radio.prepareTrackInfoDialog();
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

}
