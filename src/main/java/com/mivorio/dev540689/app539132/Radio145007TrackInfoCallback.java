/*
 * Fills the activity's track-info fields when track info arrives and then replaces dialog 3 with a
 * fresh dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev540689.app539132;

final class Radio145007TrackInfoCallback implements TrackInfoListener
{
    final Radio145007 activity;
    final AudioItem item;
	
    Radio145007TrackInfoCallback(Radio145007 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
	
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.saveListPosition();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // an error being shown.
        if (trackinfo != null)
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
        activity.removeDialog(2);
        activity.showingTrackInfo = true;
        // The list position was saved before the fields changed and is restored only now, just
        // before the dialog opens.
        activity.restoreListPosition();
        activity.showDialog(2);
    }
}
