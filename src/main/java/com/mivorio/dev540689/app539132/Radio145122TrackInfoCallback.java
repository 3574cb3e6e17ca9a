/*
 * Fills the track-info fields of Radio145122 from an item and the result of a TrackInfo lookup,
 * then removes dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty.
 * The Shoutcast field is always cleared and the scroll position reset to 0.
 */
package com.mivorio.dev540689.app539132;

final class Radio145122TrackInfoCallback implements TrackInfoListener {
    final Radio145122 radio;
    final AudioItem item;

    Radio145122TrackInfoCallback(Radio145122 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
