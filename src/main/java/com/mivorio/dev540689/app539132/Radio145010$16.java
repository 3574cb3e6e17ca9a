/*
 * Track-info callback for one AudioItem. When the lookup finishes it removes dialog 3, clears the
 * task, fills the Radio145010 track fields from the result or blanks them on null, then shows
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev540689.app539132;

// Referenced classes of package com.mivorio.dev540689.app539132:
//            Radio145010, TrackInfoListener, TrackInfo, AudioItem

final class Radio16
	implements TrackInfoListener
{

	final Radio145010 radio;
	final AudioItem item;

	Radio16(Radio145010 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;

		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoItem = null;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
