/*
 * Runnable that closes dialog 3, clears the pending task and item, and opens dialog 2 showing only
 * the item's title and description, with every other track-info field blank and scroll reset to
 * the top.
 */
package com.mivorio.dev540689.app539132;

final class Radio145013$17 implements Runnable {
  final Radio145013 radio;
  final /*synthetic*/ AudioItem item;
  Radio145013$17(Radio145013 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
