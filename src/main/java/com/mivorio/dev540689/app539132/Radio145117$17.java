/*
 * Shows the item's title and description in dialog 2 with artist, album, year and Shoutcast fields
 * blanked, after removing dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev540689.app539132;

final class Radio145117$17 implements Runnable {
	final Radio145117 radio;
	final AudioItem item;

	Radio145117$17(Radio145117 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Resets the scroll position so that the new text opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
