/*
 * Shows track info for one AudioItem using only the item itself: title and description come from
 * it, while artist, album, year and shoutcast text are cleared. It then resets the scroll position
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145012$17
    implements Runnable
{

    final Radio145012 radio;

    final AudioItem item;

    Radio145012$17(Radio145012 radio, AudioItem item)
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
        radio.pendingItem = null;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
