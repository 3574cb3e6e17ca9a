/*
 * Shows track info for one item without any lookup result. It clears the task and pending track,
 * takes title and description from the item, blanks the other fields, resets the scroll to 0, and
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev540689.app539132;

final class Radio145121$17 implements Runnable {
   final Radio145121 owner;
   final AudioItem item;

   Radio145121$17(Radio145121 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrack = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
