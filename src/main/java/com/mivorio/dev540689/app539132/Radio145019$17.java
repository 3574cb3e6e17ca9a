package com.mivorio.dev540689.app539132;

final class Radio145019$17 implements Runnable {
    final Radio145019 this$0;
    final AudioItem item;

    @Override
    public final void run() {
        // Shows only the item's title and description, with the other fields blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        // Here the UI refresh runs before showingTrackInfo is set.
        this$0.updatePlaybackState();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio145019$17(Radio145019 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }
}
