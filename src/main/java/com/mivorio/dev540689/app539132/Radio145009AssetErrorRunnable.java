/*
 * Fills a Radio145009 screen's track-info fields from an item's own title and description, with no
 * tag data, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540689.app539132;

final class Radio145009AssetErrorRunnable
  implements Runnable
{
  final Radio145009 radio;
  final AudioItem item;

  Radio145009AssetErrorRunnable(Radio145009 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast text are blanked, so nothing left from an earlier item
    // shows beside this one.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.pendingTrackItem = null;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
