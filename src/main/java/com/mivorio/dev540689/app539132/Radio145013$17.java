package com.mivorio.dev540689.app539132;

/**
 * Shows the track info dialog using only the item's own title and description. Every fetched field
 * is left empty.
 */
final class Radio145013$17 implements Runnable {
  final /*synthetic*/ Radio145013 this$0;
  final /*synthetic*/ AudioItem item;
  Radio145013$17(Radio145013 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingInfoItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
