/*
 * Fills the radio's track info fields once a lookup finishes and then shows the dialog. Title and
 * description always come from the item, while artist, album and year come from the result, or
 * become empty strings when the result is null.
 */
package com.mivorio.dev540689.app539132;

final class TrackInfoLoadedListener implements TrackInfoListener {
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.saveState();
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
    radio.syncUi();
    radio.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, this restores the list position after syncUi instead of before
    // it.
    radio.restoreListPosition();
    radio.showDialog(2);
}

TrackInfoLoadedListener(Radio145004 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
}

final Radio145004 radio;
final AudioItem item;
}
