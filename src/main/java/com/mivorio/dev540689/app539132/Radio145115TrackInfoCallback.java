/*
 * Handles a track info result: removes dialog 3, clears the pending task and item, fills the
 * radio's track info fields from the item and the result, resets the scroll position, then shows
 * dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145115TrackInfoCallback implements TrackInfoListener {
	final Radio145115 radio;
	final AudioItem item;
	
	Radio145115TrackInfoCallback(Radio145115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;

		// Use the track info if we got any back; the title and description
		// always come from the item.
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving values from an earlier
		// track.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
