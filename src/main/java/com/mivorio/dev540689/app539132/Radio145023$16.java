/*
 * Handles a finished track-info lookup for one AudioItem: it removes dialog 3, clears the pending
 * task and item, and copies the item's title and description plus the lookup's artist, album and
 * year into the radio's track-info fields. It then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev540689.app539132;

	final class Radio145023$16 implements TrackInfoListener
	{
		final Radio145023 radio;
		final AudioItem item;

		Radio145023$16(final Radio145023 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			radio.removeDialog(3);
			radio.trackInfoTask = null; radio.trackInfoItem = null;
			radio.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year left empty.
			if (trackInfo != null)
			{
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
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
			radio.showDialog(2);
		}
	}
