/*
 * Takes a TrackInfo lookup result for one item, fills the activity's track info fields from it,
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145011TrackInfoCallback implements TrackInfoListener {
	Radio145011TrackInfoCallback(final Radio145011 activity, final AudioItem item) {
		radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		// A null result gives blank artist, album and year rather than values left from an earlier
		// item.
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
		radio.pendingItem = null;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}

	final Radio145011 radio;
	final AudioItem item;
}
