/*
 * Opens the track info dialog for one item without fetched details: artist, album, year and
 * shoutcast text are empty, and the title and description come from the item, matching the
 * null-result path of Radio145124$16.
 */
package com.mivorio.dev540689.app539132;

final class Radio145124$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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

    Radio145124$17(Radio145124 tuner, AudioItem item)
    {
        radio = tuner;
        this.item = item;
    }

    final Radio145124 radio;
    final AudioItem item;
}
