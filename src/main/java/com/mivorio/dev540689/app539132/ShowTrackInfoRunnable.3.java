package com.mivorio.dev540689.app539132;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio145115 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio145115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio145115.clearTrackInfoState(radio);
		// Unlike TrackInfoCallback, the dialog is prepared before the fields are filled. Only the
		// item's title and description are shown.
		Radio145115.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio145115.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
