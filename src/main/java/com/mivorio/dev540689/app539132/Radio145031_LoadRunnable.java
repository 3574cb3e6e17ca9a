package com.mivorio.dev540689.app539132;

/** Shows the track info dialog with only the item's own title and description. */
final class Radio145031_LoadRunnable implements Runnable {
	
	final Radio145031 radio;

	final AudioItem item;

	Radio145031_LoadRunnable(Radio145031 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same fields as a null TrackInfo result, but the scroll position is reset before the fields
	 * are set instead of after.
	 */
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.pendingItem = null;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
