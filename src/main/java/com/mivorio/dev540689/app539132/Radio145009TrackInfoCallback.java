package com.mivorio.dev540689.app539132;

/**
 * Fills the radio's track-info fields once a lookup for one item finishes, then removes dialog 3
 * and shows dialog 2. Title and description come from the item, while artist, album and year come
 * from the result, or are blank when it is null; trackInfoTask and pendingTrackItem are cleared
 * and the scroll position is reset.
 */
final class Radio145009TrackInfoCallback
  implements TrackInfoListener
{
  final Radio145009 radio;
  final AudioItem item;

  Radio145009TrackInfoCallback(Radio145009 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.pendingTrackItem = null;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoScrollY = 0;
    this.radio.showDialog(2);
  }
}
