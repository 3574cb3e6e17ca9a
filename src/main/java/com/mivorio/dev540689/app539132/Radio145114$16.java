/*
 * Callback that fills radio's track-info fields for item from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2. A null info leaves artist, album and year as empty strings, while
 * the title and description always come from item.
 */
package com.mivorio.dev540689.app539132;

final class Radio145114$16 implements TrackInfoListener {
	final Radio145114 radio;
	final AudioItem item;
	
	Radio145114$16(Radio145114 radio, AudioItem item)	{
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo info)	{
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		if (info != null)	{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else	{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.pendingItem = null;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
