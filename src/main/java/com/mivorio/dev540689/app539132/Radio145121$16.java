/*
 * Fills the owner's track-info fields for one item from a finished lookup. It clears trackInfoTask
 * and pendingTrack, resets the scroll to 0 and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev540689.app539132;

final class Radio145121$16 implements TrackInfoListener {
   final Radio145121 owner;
   final AudioItem item;

   Radio145121$16(Radio145121 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year blank. Title and
      // description come from the item either way.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrack = null;
      this.owner.showDialog(2);
   }
}
