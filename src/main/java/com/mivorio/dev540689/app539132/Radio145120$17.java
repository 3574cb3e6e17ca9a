/*
 * Opens the track-info dialog for an item using only its title and description. It removes dialog
 * 3, drops the pending task and item, blanks artist, album, year and Shoutcast, and resets the
 * scroll to the top before showing dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145120$17 implements Runnable {
    final Radio145120 radio; final AudioItem item;

    Radio145120$17(Radio145120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null; this.radio.pendingItem = null;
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
