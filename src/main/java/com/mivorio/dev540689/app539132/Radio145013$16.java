package com.mivorio.dev540689.app539132;

final class Radio145013$16 implements TrackInfoListener {
  final /*synthetic*/ Radio145013 this$0;
  final /*synthetic*/ AudioItem item;
  Radio145013$16(Radio145013 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }
  /**
   * A null result still opens the dialog. The title and description come from the item, and
   * artist, album and year are set to empty strings.
   */
  @Override
  public final void onTrackInfo(TrackInfo result) {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = item.title;
    if (result != null) {
      this$0.trackInfoArtist = result.artist;
      this$0.trackInfoAlbum = result.album;
      this$0.trackInfoYear = result.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingInfoItem = null;
    this$0.showDialog(2);
  }
}
