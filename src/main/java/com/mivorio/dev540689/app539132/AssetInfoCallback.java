/*
 * Handles a finished track-info lookup for one AudioItem by copying the result into the
 * Radio145012 track-info fields, then replacing dialog 3 with dialog 2. Title and description
 * always come from the item, and the shoutcast text is always cleared.
 */
package com.mivorio.dev540689.app539132;

final class AssetInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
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
        radio.pendingItem = null;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }

    AssetInfoCallback(Radio145012 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio145012 radio;
    final AudioItem item;
}
