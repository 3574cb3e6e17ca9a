/*
 * Shows fetched track info for the captured item: closes dialog 3, clears pending work, fills
 * Radio145020's track-info fields, refreshes the playback UI and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

/*package*/ final class Radio145020$16 implements TrackInfoListener
{
	final Radio145020 radio;
	final AudioItem item;
	
	Radio145020$16(Radio145020 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with the item's title and description and empty
		// artist, album and year.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
