/*
 * Runnable bound to one Radio145014 and one AudioItem. It removes dialog 3, clears the pending
 * lookup, and shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and the stream field, the same values Radio145014$16 sets for a null result.
 */
package com.mivorio.dev540689.app539132;

final class Radio145014$17 implements Runnable {
    final /* synthetic */ Radio145014 radio;
    final /* synthetic */ AudioItem item;

    Radio145014$17(Radio145014 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.infoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
