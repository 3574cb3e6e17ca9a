/*
 * Track info callback for one item: it clears the pending task and dialog 3, fills the tuner's
 * track info fields from the result, and falls back to empty strings when the result is null, then
 * opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145124$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, which then shows only the item's title and
        // description.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    Radio145124$16(Radio145124 tuner, AudioItem item)
    {
        radio = tuner;
        this.item = item;
    }

    final Radio145124 radio;
    final AudioItem item;
}
