package com.mivorio.dev540689.app539132;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio145030 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio145030 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio145030.access$4300(this.owner);
        Radio145030.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio145030.access$4100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
