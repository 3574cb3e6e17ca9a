/*
 * Track-info callback for one AudioItem. It closes dialog 3 and clears the pending request fields.
 * It then fills the track-info fields from the item and the result, leaving artist, album and year
 * blank when the result is null, refreshes now-playing and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145021$16 implements TrackInfoListener {
	final Radio145021 radio;
	final AudioItem item;

	Radio145021$16(final Radio145021 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.gettingTrackItem = null;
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
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
}
