/*
 * Callback for track details: it clears the owner's pending task and track, fills the owner's
 * track-info fields from the result and the audio item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Radio145030 owner;
    final AudioItem item;

    TrackInfoReadyListener(Radio145030 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no info, artist, album and year become empty strings, so the dialog shows blank
        // fields instead of values left from a previous track.
        if (ti != null)
        {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.pendingTrack = null;
        this.owner.showingTrackInfo = true;
        // Resets scrolling so the newly shown dialog starts at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
