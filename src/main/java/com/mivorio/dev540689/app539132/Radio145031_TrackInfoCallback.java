/*
 * Handles a track info lookup result on Radio145031: removes dialog 3, fills the track info fields
 * and shows dialog 2. Artist, album and year come from the TrackInfo when present and are empty
 * strings when it is null. Both branches take title and description from the item, clear
 * trackInfoTask and pendingItem, leave the Shoutcast field empty and reset the scroll to 0.
 */
package com.mivorio.dev540689.app539132;

/** Shows the track info dialog once the track info has been looked up. */
final class Radio145031_TrackInfoCallback implements TrackInfoListener {
	
	final Radio145031 radio;

	final AudioItem item;

	Radio145031_TrackInfoCallback(Radio145031 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		if (info != null) {
			radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.pendingItem = null;
			radio.showingTrackInfo = true;
			radio.trackInfoScrollY = 0;
			radio.showDialog(2);
		} else {
			radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.pendingItem = null;
			radio.showingTrackInfo = true;
			radio.trackInfoScrollY = 0;
			radio.showDialog(2);
		}
	}
	
}
