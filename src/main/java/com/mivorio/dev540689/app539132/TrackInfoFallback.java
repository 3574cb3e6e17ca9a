/*
 * Runnable that opens dialog 2 with only the item's own title and description: it removes dialog
 * 3, drops the pending task and item, and blanks the artist, album, year and Shoutcast fields
 * before showing it.
 */
package com.mivorio.dev540689.app539132;

final class TrackInfoFallback implements Runnable {
    final Radio145118 radio;
    final AudioItem item;

    TrackInfoFallback(Radio145118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
