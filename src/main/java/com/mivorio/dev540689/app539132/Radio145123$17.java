/*
 * Runs when no lookup result is available. It resets the same fields as Radio145123$16, with empty
 * artist, album, year and Shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

// Anonymous class
final class Radio145123$17 implements Runnable {
	final Radio145123 radio;
	final AudioItem item;
	
	Radio145123$17(final Radio145123 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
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
};
