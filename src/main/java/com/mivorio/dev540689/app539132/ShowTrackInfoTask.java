/*
 * A Runnable that shows the track-info dialog for an item with only its title and description.
 * Artist, album, year and Shoutcast are empty; it clears the pending task and item, removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class ShowTrackInfoTask implements Runnable {
    final Radio145122 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio145122 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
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
