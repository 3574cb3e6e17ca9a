package com.mivorio.dev540689.app539132;

/**
 * Fills the track info fields for the item and shows dialog 2 after closing dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Radio145118 radio;
    final AudioItem item;

    TrackInfoCallback(Radio145118 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio145118.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty instead of keeping earlier values.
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
        // The Shoutcast field is always cleared because this path carries no stream metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio145118.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio145118.updateTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
