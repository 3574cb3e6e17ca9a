/*
 * Fills the radio screen's track-info fields from a fetched TrackInfo and opens dialog 2. A null
 * result blanks artist, album and year. Title and description always come from the audio item, and
 * the shoutcast field is cleared.
 */
package com.mivorio.dev540689.app539132;

final class Radio145008TrackInfoCallback implements TrackInfoListener {
	final Radio145008 radio;
	final AudioItem item;

    Radio145008TrackInfoCallback(final Radio145008 radio, AudioItem listener) {
        super();
        this.radio = radio;
        this.item = listener;
        return;
    }

    @Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.pendingTrack = null;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
    }
}
