/*
 * Handles track info arriving for one item. It removes dialog 3, clears the pending task and item,
 * and copies the item's title and description plus the tag fields into the activity. It then
 * resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145120$16 implements TrackInfoListener {
    final Radio145120 radio; final AudioItem item;

    Radio145120$16(Radio145120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null; this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings, while the Shoutcast field is cleared in every case.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
