/*
 * Callback that closes dialog 3, fills the radio's track-info fields from a TrackInfo result plus
 * the audio item's title and description, refreshes the playback UI, and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145006_TrackInfoListener implements TrackInfoListener {
    private final Radio145006 radio;
    private final AudioItem item;

    Radio145006_TrackInfoListener(Radio145006 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.saveListPosition();
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // as the fallback display.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        // Here the list position is restored after the UI refresh, whereas the fallback runnable
        // restores it before.
        this.radio.restoreListPosition();
        this.radio.showDialog(2);
    }
}
