/*
 * Runnable that removes dialog 3 and drops the metadata task, then shows dialog 2 with only item's
 * title and description, leaving artist, album, year and shoutcast text empty.
 */
package com.mivorio.dev540689.app539132;

final class Radio145114$17 implements Runnable {
	final Radio145114 radio;
	final AudioItem item;
	
	Radio145114$17(Radio145114 radio, AudioItem item)	{
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()	{
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.pendingItem = null;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
