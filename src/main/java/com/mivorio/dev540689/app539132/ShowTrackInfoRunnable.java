/*
 * Shows the track info dialog using only the item's own title and description. Before showing it,
 * the runnable removes dialog 3, saves state, restores the list position and syncs the UI.
 */
package com.mivorio.dev540689.app539132;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio145004 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio145004 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.saveState();
        radio.restoreListPosition();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so that values left from an earlier track
        // are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.syncUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
