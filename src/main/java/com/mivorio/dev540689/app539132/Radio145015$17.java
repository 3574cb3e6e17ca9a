package com.mivorio.dev540689.app539132;

final class Radio145015$17
    implements Runnable
{
    final Radio145015 activity;
    final AudioItem item;

    Radio145015$17(Radio145015 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Unlike the track info listener,
        // pendingItem is cleared here before showingTrackInfo is set to true.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
