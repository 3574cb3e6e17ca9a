/*
 * Does the same steps as the track info listener but with no lookup result: it keeps the item's
 * title and description, clears artist, album, year and shoutcast to empty strings, and shows
 * dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145000$17 implements Runnable {
    final Radio145000 outer;
    final AudioItem item;

    Radio145000$17(Radio145000 outer , AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.savePlaybackPosition();
        this.outer.restoreScrollPosition();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshPlaybackState();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
