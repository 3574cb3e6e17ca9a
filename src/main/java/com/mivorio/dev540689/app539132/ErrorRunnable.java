/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description. It blanks the
 * artist, album, year and shoutcast fields, clears the pending task and track, and resets the
 * scroll to the top.
 */
package com.mivorio.dev540689.app539132;

final class ErrorRunnable implements Runnable {
	final Radio145008 radio;
	final AudioItem item;

    ErrorRunnable(final Radio145008 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
        return;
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
		radio.pendingTrack = null;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
