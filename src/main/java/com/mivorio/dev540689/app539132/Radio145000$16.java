/*
 * Handles the track info result for one audio item: it removes dialog 3, saves the playback
 * position, fills the outer object's trackInfo fields from the item and the result, refreshes the
 * playback state and scroll position, then shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145000$16 implements TrackInfoListener {
    final Radio145000 outer;
    final AudioItem item;

    Radio145000$16(Radio145000 outer, AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.savePlaybackPosition();
        outer.trackInfoTitle = item.title;

        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always cleared on this path, whatever the result holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaybackState();
        outer.showingTrackInfo = true;
        outer.restoreScrollPosition();
        outer.showDialog(2);
    }
}
