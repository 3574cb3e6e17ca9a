/*
 * Runnable bound to one AudioItem that, like Radio16, removes dialog 3 and clears the task. It
 * then shows dialog 2 with only the item's title and description and every other track field
 * blank.
 */
package com.mivorio.dev540689.app539132;

// Referenced classes of package com.mivorio.dev540689.app539132:
//            Radio145010, AudioItem

final class Radio17
	implements Runnable
{

	final Radio145010 radio;
	final AudioItem item;

	Radio17(Radio145010 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoScrollY = 0;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoItem = null;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
