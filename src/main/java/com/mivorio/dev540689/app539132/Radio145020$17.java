package com.mivorio.dev540689.app539132;

/*package*/ final class Radio145020$17
	implements Runnable
{

	final Radio145020 radio;
	final AudioItem item;

	/*package*/ Radio145020$17(Radio145020 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows the item's title and description with empty lookup fields. Unlike the listener,
	 * updatePlaybackUi runs before the fields are set.
	 */
	public void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingTrack = null;
		radio.updatePlaybackUi();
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
