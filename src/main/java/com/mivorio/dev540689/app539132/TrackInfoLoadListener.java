/*
 * Fills the radio's track-info fields from a TrackInfo result, taking title and description from
 * the item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class TrackInfoLoadListener implements TrackInfoListener {
	
final Radio145029 radio;
final AudioItem item;

TrackInfoLoadListener(final Radio145029 radio, final AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
radio.removeDialog(3);
radio.metadataTask = null;
radio.trackInfoTitle = item.title;
// A null result blanks artist, album and year, leaving the same fields EmptyTrackInfoRunnable
// sets.
if (trackInfo == null) {
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
} else {
	radio.trackInfoArtist = trackInfo.artist;
	radio.trackInfoAlbum = trackInfo.album;
	radio.trackInfoYear = trackInfo.year;
}
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.pendingTrack = null;
radio.showingTrackInfo = true;
radio.trackInfoScrollY = 0;
radio.showDialog(2);
}

}
