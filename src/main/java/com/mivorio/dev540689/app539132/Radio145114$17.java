package com.mivorio.dev540689.app539132;

/**
 * Opens dialog 2 with only the item's title and description when no track info is used.
 */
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
		Radio145114.resetTrackInfoState(radio);
		Radio145114.prepareTrackInfoView(radio);
		radio.trackInfoTitle = item.title;
		// These fields are blanked so values from an earlier track are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio145114.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
