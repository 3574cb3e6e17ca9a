package com.mivorio.dev540689.app539132;

/**
 * A simple class handling the completion of a track info load.
 */
final class Radio145017$16 implements TrackInfoListener {
  final AudioItem item;
  final Radio145017 radio;

  Radio145017$16(Radio145017 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // 3: the "please wait" dialog
    radio.removeDialog(3);
    // Clears earlier values so nothing from a previous track stays on screen.
    radio.pendingTask = null;
    radio.trackInfoTitle = item.title;
    // With no info, artist, album and year become empty strings rather than keeping old values.
    if (null != info) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.pendingItem = null;
    // Set before the refresh and the dialog so both treat the info as being shown.
    radio.showingTrackInfo = true;
    radio.trackInfoScrollY = 0;
    // Show the track info dialog.
    radio.showDialog(2);

  }
}
