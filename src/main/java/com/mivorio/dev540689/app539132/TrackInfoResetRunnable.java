/*
 * Fills the owner's track info fields from the item alone, with artist, album, year and shoutcast
 * text empty, clears the pending task and item, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540689.app539132;

/** Shows the track info dialog without any loaded track details */
final class TrackInfoResetRunnable implements Runnable {
    final Radio145119 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Radio145119 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
