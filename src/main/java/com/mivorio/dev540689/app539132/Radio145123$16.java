/*
 * Handles the result of a track info lookup. It removes dialog 3, clears the task and the pending
 * track, and fills the radio's track-info fields from the item and the result. Artist, album and
 * year become empty when the result is null.
 */
package com.mivorio.dev540689.app539132;

// Anonymous class
final class Radio145123$16 implements TrackInfoListener {
	final Radio145123 radio;
	final AudioItem item;
	
	Radio145123$16(final Radio145123 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		// Every field is set before showDialog(2), so the dialog finds them filled.
		radio.showDialog(2);
	}
};
