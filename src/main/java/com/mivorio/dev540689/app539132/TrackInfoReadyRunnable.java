package com.mivorio.dev540689.app539132;

/**
 * Shows a track's title and description alone, with the other fields blanked.
 */
final class TrackInfoReadyRunnable implements Runnable
{
	final AudioItem item;
	final Radio145028 radio;

	TrackInfoReadyRunnable(Radio145028 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.resetTrackInfoDialog();
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Apply the fields before showing dialog 2 so it shows this item.
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
