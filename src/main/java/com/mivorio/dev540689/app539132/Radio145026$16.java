/*
 * Takes track info for a stored AudioItem, fills Radio145026's track-info fields and then swaps
 * dialog 3 for dialog 2. It clears metadataTask and pendingTrackItem, takes the title and
 * description from the item, and uses empty strings for artist, album and year when trackInfo is
 * null.
 */
package com.mivorio.dev540689.app539132;

final class Radio145026$16 implements TrackInfoListener {
   final Radio145026 radio;
   final AudioItem item;

   Radio145026$16(Radio145026 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.metadataTask = null; this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast text is cleared whether or not trackInfo arrived.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The fields are filled before showDialog
      // runs.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
