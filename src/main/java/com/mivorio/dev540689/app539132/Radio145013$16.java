/*
 * Track-info callback that closes dialog 3, clears the pending task and item, fills the radio's
 * track-info fields from the item and result, resets the scroll, and opens dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145013$16 implements TrackInfoListener {
  final Radio145013 radio;
  final /*synthetic*/ AudioItem item;
  Radio145013$16(Radio145013 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo result) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (result != null) {
      radio.trackInfoArtist = result.artist;
      radio.trackInfoAlbum = result.album;
      radio.trackInfoYear = result.year;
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
    radio.pendingInfoItem = null;
    radio.showDialog(2);
  }
}
