package com.mivorio.dev540689.app539132;

/**
 * Fills the Radio145117 track fields from a TrackInfo result and the stored item, then swaps
 * dialog 3 for dialog 2.
 */
final class Radio145117$16 implements TrackInfoListener {
	final Radio145117 radio;
	final AudioItem item;

	Radio145117$16(Radio145117 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The pending task and item are cleared first, so a new request can start once this one is
		// shown.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so dialog 2 never reads
		// the values from an earlier track.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
