/*
 * Shows dialog 2 for an item with only its title and description. It first removes dialog 3,
 * clears the task and the pending item, empties the artist, album, year and shoutcast fields, and
 * resets the scroll position to 0.
 */
package com.mivorio.dev540689.app539132;

final class Radio145125$17
    implements Runnable
{
    final Radio145125 outer;
    final AudioItem item;

    Radio145125$17(Radio145125 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
