/*
 * Finishes a track-info request: it closes dialog 3, copies the item's title and description and
 * the retrieved artist, album and year onto radio, clears the pending request, and opens dialog 2
 * to show them.
 */
package com.mivorio.dev540689.app539132;

final class Radio145116TrackInfoLoadListener implements TrackInfoListener {

	private final Radio145116 radio;
	private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo retrievedTrackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track do not
        // appear.
        if (retrievedTrackInfo != null) {
            radio.trackInfoArtist = retrievedTrackInfo.artist;
            radio.trackInfoAlbum = retrievedTrackInfo.album;
            radio.trackInfoYear = retrievedTrackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets scrolling so the new info is shown from the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null; 
        radio.showDialog(2);
    }
    
    Radio145116TrackInfoLoadListener(Radio145116 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
}
