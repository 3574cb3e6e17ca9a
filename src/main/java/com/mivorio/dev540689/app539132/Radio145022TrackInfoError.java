package com.mivorio.dev540689.app539132;

// shows only the item's title and description as track info
final class Radio145022TrackInfoError implements Runnable {

	private final Radio145022 radio;
	private final AudioItem item;

	Radio145022TrackInfoError(Radio145022 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike onTrackInfo, updatePlaybackState runs before the fields are set. Artist,
		// album, year and shoutcast are cleared so earlier track values are not shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.updatePlaybackState();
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
