/*
 * Shows track info for one AudioItem using only its title and description. It blanks the artist,
 * album, year and shoutcast fields after removing dialog 3 and clearing the pending task. Unlike
 * the listener path, it calls updatePlaybackState before setting showingTrackInfo.
 */
package com.mivorio.dev540689.app539132;

final class Radio145019$17 implements Runnable {
    final Radio145019 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackItem = null;
        radio.updatePlaybackState();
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

    Radio145019$17(Radio145019 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
