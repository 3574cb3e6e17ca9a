package com.mivorio.dev540689.app539132;

final class Radio145024$16 implements TrackInfoListener {
    final Radio145024 this$0;
    final AudioItem val$a;

    Radio145024$16(Radio145024 param, AudioItem a) {
        this.this$0 = param;
        val$a = a;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The pending lookup is cleared before the fields are filled and the dialog shown.
        this.this$0.removeDialog(3);

        this.this$0.pendingTask = null; this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = val$a.title;

        // A null result still shows the track info, with artist, album and year blanked so the
        // previous track's values do not carry over.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = val$a.description;

        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
