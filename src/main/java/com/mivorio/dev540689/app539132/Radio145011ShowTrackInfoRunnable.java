/*
 * Clears dialog 3 and the pending task, resets the track info fields to this item's title and
 * description with artist, album, year and shoutcast blanked, then shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145011ShowTrackInfoRunnable implements Runnable {
	Radio145011ShowTrackInfoRunnable(final Radio145011 activity, final AudioItem item) {
		radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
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

	final Radio145011 radio;
	final AudioItem item;
}
