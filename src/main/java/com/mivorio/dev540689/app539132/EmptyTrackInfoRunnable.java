/*
 * Shows track info for an item with no fetched metadata: title and description come from the item,
 * artist, album, year and Shoutcast text are blanked, and dialog 3 is removed before dialog 2
 * opens.
 */
package com.mivorio.dev540689.app539132;

final class EmptyTrackInfoRunnable implements Runnable {
final Radio145029 radio;
final AudioItem item;

EmptyTrackInfoRunnable(final Radio145029 radio, final AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override
public final void run() {
radio.removeDialog(3);
radio.metadataTask = null;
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
