package com.mivorio.dev540689.app539132;

final class Radio145019$16
        implements TrackInfoListener {
    final Radio145019 this$0;

    Radio145019$16(Radio145019 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Old track info is cleared before the fields are refilled.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked, but the item's title and
        // description are still shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before updatePlaybackState, so the refresh already sees track info as showing.
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackState();
        this$0.showDialog(2);
    }

    final AudioItem item;

}
