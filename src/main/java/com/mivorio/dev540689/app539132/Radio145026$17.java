/*
 * Shows track info for a stored AudioItem without any looked-up details. It closes dialog 3, drops
 * the pending metadata task and item, fills only the title and description, blanks the other
 * fields, resets the scroll and opens dialog 2, matching the null case in Radio145026$16.
 */
package com.mivorio.dev540689.app539132;

final class Radio145026$17 implements Runnable {
   final Radio145026 radio;
   final AudioItem item;

   Radio145026$17(Radio145026 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.metadataTask = null; this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
