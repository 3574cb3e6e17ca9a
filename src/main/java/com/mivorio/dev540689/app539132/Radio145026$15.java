/*
 * Handles a metadata fetch for Radio145026: a resolved ShoutcastInfo is passed to showTrackInfo
 * with the stored item. A failed URL is kept in lastBadHtml only for HTTP_ERROR or
 * NOT_A_STATUS_PAGE, and other error codes are ignored.
 */
package com.mivorio.dev540689.app539132;

final class Radio145026$15 implements MetadataFetchTask.DownloadListener {
   final Radio145026 radio;
   final AudioItem item;

   Radio145026$15(Radio145026 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResolved(ShoutcastInfo shoutcastInfo) {
      this.radio.showTrackInfo(this.item, shoutcastInfo);
   }

   @Override
   public final void onError(String url, int code) {
      if(code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
         this.radio.lastBadHtml = url;
      }

   }
}
