/*
 * Receives a TrackInfo result for one item, clears the pending task and item, fills the radio's
 * track-info fields from the item and the result, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class StreamListener implements TrackInfoListener {
    final Radio145118 radio;
    final AudioItem item;

    StreamListener(Radio145118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2; artist, album and year are overwritten with empty
        // strings rather than left from an earlier lookup.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
