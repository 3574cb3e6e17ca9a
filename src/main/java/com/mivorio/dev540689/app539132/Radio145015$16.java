/*
 * Fills the activity's track-info fields for one item when a lookup finishes, then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the result, or
 * are empty strings when it is null.
 */
package com.mivorio.dev540689.app539132;

final class Radio145015$16
implements TrackInfoListener
{
    final Radio145015 activity;
    final AudioItem item;
    
    Radio145015$16(Radio145015 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the task reference dropped before the fields are filled, so the
        // finished lookup is no longer tracked.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
