/*
 * Shows fetched track info for one AudioItem. It removes dialog 3, clears the pending task and
 * fills the radio's track-info fields from the item and the result. Artist, album and year are
 * blanked when the result is null. It then refreshes the playback state and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145019$16
        implements TrackInfoListener {
    final Radio145019 radio;

    Radio145019$16(Radio145019 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before updatePlaybackState, so the refresh already sees track info as showing.
        radio.showingTrackInfo = true;
        radio.updatePlaybackState();
        radio.showDialog(2);
    }

    final AudioItem item;

}
