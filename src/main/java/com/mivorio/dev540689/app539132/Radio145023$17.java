/*
 * Opens the track-info dialog for one AudioItem without lookup data: the same steps as
 * Radio145023$16 given a null result, so only the item's title and description are shown and every
 * other field is empty.
 */
package com.mivorio.dev540689.app539132;

	final class Radio145023$17 implements Runnable
	{
		final Radio145023 radio;
		final AudioItem item;

		Radio145023$17(final Radio145023 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			radio.trackInfoTask = null; radio.trackInfoItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
