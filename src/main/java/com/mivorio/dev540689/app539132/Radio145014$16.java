/*
 * Track-info callback bound to one Radio145014 and one AudioItem. It removes dialog 3, clears the
 * pending lookup, fills the activity's track-info fields from the result and the item, then shows
 * dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145014$16 implements TrackInfoListener {
    final /* synthetic */ Radio145014 radio;
    final /* synthetic */ AudioItem item;

    Radio145014$16(Radio145014 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item do not carry
        // over; the title and description always come from the item.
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
        this.radio.infoItem = null;
        this.radio.showDialog(2);
    }
}
