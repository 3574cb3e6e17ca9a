/*
 * Fills the radio's track-info fields from the item alone, with empty artist, album, year and
 * shoutcast text. It then clears the pending task and item, resets the scroll position, closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145017$17 implements Runnable {
  final AudioItem item;
  final Radio145017 radio;

  Radio145017$17(Radio145017 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.trackInfoScrollY = 0;
    // Fall back to the item's own title and description.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.pendingItem = null;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
