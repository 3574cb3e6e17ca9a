/*
 * Fills the radio's track-info fields for one item when its info lookup returns, then clears the
 * pending task and item, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class ItemInfoListener
		implements
			TrackInfoListener {
	final Radio145016 radio;
	final AudioItem item;

	ItemInfoListener(Radio145016 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrackItem = null;
		this.radio.showDialog(2);
	}
}
