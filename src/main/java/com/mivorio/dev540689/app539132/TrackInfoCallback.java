package com.mivorio.dev540689.app539132;

/**
 * Fills the track fields from looked-up info and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Radio145028 radio;
	final AudioItem item;

	TrackInfoCallback(Radio145028 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.trackTitle = item.title;
		// Blank values on null keep an earlier track's details from showing.
		if (info != null)
		{
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} 
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Fields must be applied before the dialog is reset and shown.
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
	}
}
