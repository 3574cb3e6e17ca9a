/*
 * Opens the track info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast blanked, after clearing the screen's pending task and pending track.
 */
package com.mivorio.dev540689.app539132;

final class Radio145030ShowTrackInfoRunnable implements Runnable {
    final Radio145030 owner;
    final AudioItem item;

    Radio145030ShowTrackInfoRunnable(Radio145030 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.pendingTrack = null;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
