/*
 * Ends a track-info request for one item by filling Radio145022's track-info fields from the item
 * and the returned info, then refreshing the playback state and opening dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev540689.app539132;

// receives track info for the selected item and shows it
final class Radio145022TrackInfoListener implements TrackInfoListener {

	private final Radio145022 radio;
	private final AudioItem item;

	Radio145022TrackInfoListener(Radio145022 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		// Clearing both marks the request as finished before the results are shown.
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with blank artist, album and year.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackState();
		radio.showDialog(2);
	}

}
