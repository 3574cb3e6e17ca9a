/*
 * Receives track info for one item and fills the outer Radio145125's track-info fields, after
 * removing dialog 3 and clearing trackInfoTask, then shows dialog 2 and clears pendingItem. The
 * title and description come from the item, while the shoutcast field and scroll position are
 * reset.
 */
package com.mivorio.dev540689.app539132;

final class Radio145125$16
    implements TrackInfoListener
{
    final Radio145125 outer;
    final AudioItem item;

    Radio145125$16(Radio145125 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings instead of values from a
        // lookup.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
