/*
 * Takes a track-info lookup result for one AudioItem and copies it, with the item's title and
 * description, into the activity's track-info fields, then clears the pending lookup and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev540689.app539132;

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
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year but still opens the dialog.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} 
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are set before the lookup is forgotten and the dialog, at its top, is shown.
		radio.gettingTrackInfo = null;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
