/*
 * Ends a track info lookup for one item on Radio145116 by clearing trackInfoTask and
 * pendingTrackInfoItem, then fills the shared track info fields and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

/**
 * Shows dialog 2 with only the item's title and description; all retrieved fields are left blank.
 */
final class Radio145116ShowTrackInfoRunnable implements Runnable {

    private final Radio145116 radio;
	private final AudioItem item;
    
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resetting the scroll offset makes dialog 2 open at its top rather than where an earlier
        // display left it.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
	
    Radio145116ShowTrackInfoRunnable(Radio145116 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

};
