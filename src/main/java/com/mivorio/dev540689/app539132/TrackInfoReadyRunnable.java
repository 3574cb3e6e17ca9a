/*
 * Fills the activity's track-info fields for an AudioItem without any lookup result: only the
 * item's title and description are set, the other fields are blanked, the pending lookup is
 * cleared and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev540689.app539132;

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
		radio.trackInfoTask = null;
		radio.trackInfoScrollY = 0;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.gettingTrackInfo = null;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
